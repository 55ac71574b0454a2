// Intermediary name of the stand-in Minecraft chat message.
package net.minecraft

typealias class_303 = net.minecraft.client.GuiMessage
