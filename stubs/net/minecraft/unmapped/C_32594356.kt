// Hashed name of the stand-in Minecraft BlockPos.
package net.minecraft.unmapped

typealias C_32594356 = net.minecraft.core.BlockPos
