// Stand-in for Minecraft's block position (host class, not rebuilt): three whole coordinates.
package net.minecraft.core

open class BlockPos(val x: Int, val y: Int, val z: Int)
