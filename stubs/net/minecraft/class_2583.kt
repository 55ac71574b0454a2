// Intermediary name of the stand-in Style.
package net.minecraft

typealias class_2583 = net.minecraft.network.chat.Style
