// Stand-in for Minecraft's block face directions (host enum, not rebuilt).
package net.minecraft.core

enum class Direction(private val stepX: Int, private val stepZ: Int) {
    DOWN(0, 0), UP(0, 0), NORTH(0, -1), SOUTH(0, 1), WEST(-1, 0), EAST(1, 0);

    fun getStepX(): Int = stepX
    fun getStepZ(): Int = stepZ

    /** Intermediary names of [getStepX] and [getStepZ]. */
    fun method_10148(): Int = getStepX()
    fun method_10165(): Int = getStepZ()

    companion object {
        /** Intermediary name of [UP]. */
        val field_11036: Direction get() = UP
    }
}
