// Intermediary name of the stand-in MouseSettingsScreen.
package net.minecraft

typealias class_4288 = net.minecraft.client.gui.screens.options.MouseSettingsScreen
