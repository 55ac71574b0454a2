// Intermediary name of the stand-in Minecraft font.
package net.minecraft

typealias class_327 = net.minecraft.client.gui.Font
