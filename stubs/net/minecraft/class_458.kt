// Intermediary name of the stand-in ControlsScreen.
package net.minecraft

typealias class_458 = net.minecraft.client.gui.screens.options.controls.ControlsScreen
