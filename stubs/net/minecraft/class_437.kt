// Intermediary name of the stand-in Minecraft Screen.
package net.minecraft

typealias class_437 = net.minecraft.client.gui.screens.Screen
