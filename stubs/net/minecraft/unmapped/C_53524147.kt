// Hashed name of the stand-in Minecraft Blocks.
package net.minecraft.unmapped

typealias C_53524147 = net.minecraft.world.level.block.Blocks
