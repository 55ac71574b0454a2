// Intermediary name of the stand-in InventoryScreen.
package net.minecraft

typealias class_490 = net.minecraft.client.gui.screens.inventory.InventoryScreen
