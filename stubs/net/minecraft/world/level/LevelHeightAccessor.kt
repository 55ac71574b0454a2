// Stand-in for Minecraft's level height accessor (host interface, not rebuilt): the lowest block
// height and the number of block heights from it, and the sections they span.
package net.minecraft.world.level

interface LevelHeightAccessor {
    val minY: Int

    val height: Int

    /** Intermediary names of the lowest block y, the lowest section y and one above the top section y. */
    fun method_31607(): Int = minY
    fun method_32891(): Int = minY shr 4
    fun method_31597(): Int = ((minY + height - 1) shr 4) + 1
}
