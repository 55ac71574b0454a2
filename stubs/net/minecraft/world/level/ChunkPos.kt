// Stand-in for Minecraft's chunk position (host class, not rebuilt): a 16 by 16 column.
package net.minecraft.world.level

import net.minecraft.core.BlockPos

class ChunkPos(val x: Int, val z: Int) {
    /** [x] and [z] as Minecraft's newer record form names them. */
    fun x(): Int = x

    fun z(): Int = z

    fun getMinBlockX(): Int = x shl 4

    fun getMinBlockZ(): Int = z shl 4

    override fun equals(other: Any?): Boolean = other is ChunkPos && other.x == x && other.z == z

    override fun hashCode(): Int = pack(x, z).hashCode()

    companion object {
        @JvmStatic
        fun containing(pos: BlockPos): ChunkPos = ChunkPos(pos.x shr 4, pos.z shr 4)

        /** Both coordinates in one long: x in the low half, z in the high half. */
        @JvmStatic
        fun pack(x: Int, z: Int): Long = (x.toLong() and 0xffffffffL) or ((z.toLong() and 0xffffffffL) shl 32)
    }
}
