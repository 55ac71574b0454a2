// Stand-in for Minecraft's heightmap (host class, not rebuilt): per column of a chunk, the first
// free y above the highest block its type counts.
package net.minecraft.world.level.levelgen

import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.LevelChunk

class Heightmap(private val chunk: LevelChunk, private val type: Types) {
    private val heights = IntArray(256) { chunk.level.minY }

    /** The first free y at [x], [z] (each 0..15). */
    fun getFirstAvailable(x: Int, z: Int): Int = heights[x + z * 16]

    /** Updates the column at [x], [z] for [state] set at [y]. */
    fun update(x: Int, y: Int, z: Int, state: BlockState) {
        val index = x + z * 16
        if (type.counts(state)) {
            if (y >= heights[index]) heights[index] = y + 1
        } else if (y == heights[index] - 1) {
            var top = y - 1
            while (top >= chunk.level.minY && !type.counts(chunk.getBlockState(net.minecraft.core.BlockPos(chunk.pos.getMinBlockX() + x, top, chunk.pos.getMinBlockZ() + z)))) top--
            heights[index] = top + 1
        }
    }

    enum class Types(internal val counts: (BlockState) -> Boolean) {
        WORLD_SURFACE({ !it.isAir }),
        MOTION_BLOCKING({ it.isSolidRender || !it.fluidState.isEmpty }),
        MOTION_BLOCKING_NO_LEAVES({ Types.MOTION_BLOCKING.counts(it) && !it.`is`(net.minecraft.tags.BlockTags.LEAVES) }),
    }

    companion object {
        /** Computes [types] for [chunk] from its sections, top down. */
        @JvmStatic
        fun primeHeightmaps(chunk: LevelChunk, types: Set<Types>) {
            val level = chunk.level
            for (type in types) {
                val map = Heightmap(chunk, type)
                for (x in 0..15) for (z in 0..15) {
                    var y = level.minY + level.height - 1
                    while (y >= level.minY) {
                        val section = chunk.sections.getOrNull(level.getSectionIndexFromSectionY(y shr 4))
                        if (section != null && type.counts(section.getBlockState(x, y and 15, z))) break
                        y--
                    }
                    map.heights[x + z * 16] = y + 1
                }
                chunk.heightmaps[type] = map
            }
        }
    }
}
