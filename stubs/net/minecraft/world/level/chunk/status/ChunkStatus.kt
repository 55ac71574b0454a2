// Stand-in for Minecraft's chunk generation status (host class, not rebuilt).
package net.minecraft.world.level.chunk.status

class ChunkStatus private constructor(private val name: String) {
    override fun toString(): String = name

    companion object {
        @JvmField
        val FULL = ChunkStatus("full")
    }
}
