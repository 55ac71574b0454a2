// Intermediary name of the stand-in Minecraft anvil screen.
package net.minecraft

typealias class_471 = net.minecraft.client.gui.screens.inventory.AnvilScreen
