// Stand-in for Minecraft's block entity (host class, not rebuilt): where it stands, the state of
// its block and the data it was loaded with (saved back as it was).
package net.minecraft.world.level.block.entity

import net.minecraft.core.BlockPos
import net.minecraft.core.HolderLookup
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState

open class BlockEntity(
    val blockPos: BlockPos = BlockPos(0, 0, 0),
    val blockState: BlockState = Blocks.AIR.defaultBlockState(),
    private val data: CompoundTag = CompoundTag(),
) {
    /** The saved form: the data with the id of its block and its position. */
    fun saveWithFullMetadata(registries: HolderLookup.Provider): CompoundTag = data.copy().apply {
        putString("id", data.getStringOr("id", BuiltInRegistries.BLOCK.getKey(blockState.getBlock()).toString()))
        putInt("x", blockPos.x)
        putInt("y", blockPos.y)
        putInt("z", blockPos.z)
    }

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

        /** The block entity [tag] saved, at [pos] in a block of [state]; null when the tag names no block entity. */
        @JvmStatic
        fun loadStatic(pos: BlockPos, state: BlockState, tag: CompoundTag, registries: HolderLookup.Provider): BlockEntity? =
            if (tag.contains("id")) BlockEntity(pos, state, tag.copy()) else null
    }
}
