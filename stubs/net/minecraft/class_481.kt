// Intermediary name of the stand-in CreativeModeInventoryScreen.
package net.minecraft

typealias class_481 = net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen
