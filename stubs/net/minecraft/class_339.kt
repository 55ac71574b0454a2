// Intermediary name of the stand-in Minecraft AbstractWidget.
package net.minecraft

typealias class_339 = net.minecraft.client.gui.components.AbstractWidget
