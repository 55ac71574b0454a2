// Intermediary name of the stand-in OnlineOptionsScreen.
package net.minecraft

typealias class_6777 = net.minecraft.client.gui.screens.options.OnlineOptionsScreen
