// Intermediary name of Minecraft's GUI draw state (stand-in: GuiGraphicsExtractor).
package net.minecraft

typealias class_332 = net.minecraft.client.gui.GuiGraphicsExtractor
