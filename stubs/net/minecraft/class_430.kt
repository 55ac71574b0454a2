// Intermediary name of the stand-in PresetFlatWorldScreen.
package net.minecraft

typealias class_430 = net.minecraft.client.gui.screens.PresetFlatWorldScreen
