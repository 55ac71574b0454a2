// Intermediary name of the stand-in Minecraft text wrapping helper.
package net.minecraft

typealias class_341 = net.minecraft.client.gui.components.ComponentRenderUtils
