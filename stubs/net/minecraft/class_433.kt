// Intermediary name of the stand-in PauseScreen.
package net.minecraft

typealias class_433 = net.minecraft.client.gui.screens.PauseScreen
