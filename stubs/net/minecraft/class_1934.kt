// Intermediary name of Minecraft's game modes (stand-in net.minecraft.world.level.GameType).
package net.minecraft

typealias class_1934 = net.minecraft.world.level.GameType
