// Stand-in for Minecraft's section position (host class, not rebuilt): a 16-block cube of a chunk
// column, and the block <-> section coordinate conversions.
package net.minecraft.core

import net.minecraft.world.level.ChunkPos

data class SectionPos(val x: Int, val y: Int, val z: Int) {
    companion object {
        @JvmStatic
        fun of(chunk: ChunkPos, sectionY: Int): SectionPos = SectionPos(chunk.x, sectionY, chunk.z)

        @JvmStatic
        fun blockToSectionCoord(block: Int): Int = block shr 4

        @JvmStatic
        fun sectionToBlockCoord(section: Int): Int = section shl 4

        /** Intermediary name of [blockToSectionCoord]. */
        @JvmStatic
        fun method_18675(block: Int): Int = blockToSectionCoord(block)
    }
}
