// Intermediary name of the stand-in ChatOptionsScreen.
package net.minecraft

typealias class_404 = net.minecraft.client.gui.screens.options.ChatOptionsScreen
