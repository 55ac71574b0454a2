// Intermediary name of the stand-in SkinCustomizationScreen.
package net.minecraft

typealias class_440 = net.minecraft.client.gui.screens.options.SkinCustomizationScreen
