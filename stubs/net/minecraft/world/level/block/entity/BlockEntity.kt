// Stand-in for Minecraft's block entity (host class, not rebuilt): where a saved one stands.
package net.minecraft.world.level.block.entity

import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.level.ChunkPos

open class BlockEntity {
    companion object {
        /** The tag's x, y, z; a position outside [chunk] is moved into it, keeping its place in a chunk. */
        @JvmStatic
        fun getPosFromTag(chunk: ChunkPos, tag: CompoundTag): BlockPos {
            val x = tag.getIntOr("x", 0)
            val y = tag.getIntOr("y", 0)
            val z = tag.getIntOr("z", 0)
            if (x shr 4 == chunk.x && z shr 4 == chunk.z) return BlockPos(x, y, z)
            return BlockPos(chunk.getMinBlockX() + (x and 15), y, chunk.getMinBlockZ() + (z and 15))
        }
    }
}
