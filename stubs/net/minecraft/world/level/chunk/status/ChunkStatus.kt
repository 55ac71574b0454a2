// Stand-in for Minecraft's chunk generation status (host class, not rebuilt): the heightmaps a
// chunk of the status has.
package net.minecraft.world.level.chunk.status

import net.minecraft.world.level.levelgen.Heightmap

class ChunkStatus private constructor(private val name: String, private val heightmaps: Set<Heightmap.Types>) {
    override fun toString(): String = name

    fun heightmapsAfter(): Set<Heightmap.Types> = heightmaps

    companion object {
        @JvmField
        val FULL = ChunkStatus("full", Heightmap.Types.entries.toSet())
    }
}
