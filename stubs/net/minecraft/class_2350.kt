// Intermediary name of the stand-in Minecraft Direction.
package net.minecraft

typealias class_2350 = net.minecraft.core.Direction
