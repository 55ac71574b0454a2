// Intermediary name of the stand-in Minecraft OptionsScreen.
package net.minecraft

typealias class_429 = net.minecraft.client.gui.screens.options.OptionsScreen
