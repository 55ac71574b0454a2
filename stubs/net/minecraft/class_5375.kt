// Intermediary name of the stand-in PackSelectionScreen.
package net.minecraft

typealias class_5375 = net.minecraft.client.gui.screens.packs.PackSelectionScreen
