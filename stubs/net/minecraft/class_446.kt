// Intermediary name of the stand-in VideoSettingsScreen.
package net.minecraft

typealias class_446 = net.minecraft.client.gui.screens.options.VideoSettingsScreen
