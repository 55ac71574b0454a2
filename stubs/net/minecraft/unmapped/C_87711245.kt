// Hashed name of the stand-in Minecraft AbstractContainerScreen.
package net.minecraft.unmapped

typealias C_87711245<T> = net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<T>
