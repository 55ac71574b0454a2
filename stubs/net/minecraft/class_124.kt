// Intermediary name of the stand-in Minecraft chat formatting.
package net.minecraft

typealias class_124 = ChatFormatting
