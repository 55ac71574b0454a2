// Intermediary name of the stand-in Minecraft AbstractButton.
package net.minecraft

typealias class_4264 = net.minecraft.client.gui.components.AbstractButton
