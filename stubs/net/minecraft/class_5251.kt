// Intermediary name of the stand-in TextColor.
package net.minecraft

typealias class_5251 = net.minecraft.network.chat.TextColor
