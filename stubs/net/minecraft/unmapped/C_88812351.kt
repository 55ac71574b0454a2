// Hashed (1.8.9) name of the skin layers (stand-in net.minecraft.world.entity.player.PlayerModelPart).
package net.minecraft.unmapped

typealias C_88812351 = net.minecraft.world.entity.player.PlayerModelPart
