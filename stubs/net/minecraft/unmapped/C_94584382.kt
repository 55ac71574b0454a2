// Hashed name of the stand-in Minecraft BlockPos.
package net.minecraft.unmapped

typealias C_94584382 = net.minecraft.core.BlockPos
