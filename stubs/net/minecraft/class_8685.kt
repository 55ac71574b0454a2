// Intermediary name of the stand-in PlayerSkin.
package net.minecraft

typealias class_8685 = net.minecraft.world.entity.player.PlayerSkin
