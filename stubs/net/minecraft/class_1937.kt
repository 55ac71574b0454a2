// Intermediary name of the stand-in Minecraft Level.
package net.minecraft

typealias class_1937 = net.minecraft.world.level.Level
