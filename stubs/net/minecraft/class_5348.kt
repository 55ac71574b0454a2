// Intermediary name of the stand-in Minecraft formatted text.
package net.minecraft

typealias class_5348 = net.minecraft.network.chat.FormattedText
