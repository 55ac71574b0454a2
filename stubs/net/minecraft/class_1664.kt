// Intermediary name of Minecraft's PlayerModelPart (host class; see the stand-in beside it).
package net.minecraft

typealias class_1664 = net.minecraft.world.entity.player.PlayerModelPart
