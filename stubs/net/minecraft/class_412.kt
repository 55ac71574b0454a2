// Intermediary name of the stand-in Minecraft ConnectScreen.
package net.minecraft

typealias class_412 = net.minecraft.client.gui.screens.ConnectScreen
