// Intermediary name of the stand-in CreateFlatWorldScreen.
package net.minecraft

typealias class_413 = net.minecraft.client.gui.screens.CreateFlatWorldScreen
