// Hashed name of the stand-in Minecraft Block.
package net.minecraft.unmapped

typealias C_81592558 = net.minecraft.world.level.block.Block
