// Intermediary name of the stand-in Minecraft JoinMultiplayerScreen.
package net.minecraft

typealias class_500 = net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
