// Intermediary name of the stand-in Minecraft Player.
package net.minecraft

typealias class_1657 = net.minecraft.world.entity.player.Player
