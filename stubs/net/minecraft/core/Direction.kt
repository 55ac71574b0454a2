// Stand-in for Minecraft's block face directions (host enum, not rebuilt): the six faces, each
// with its unit step, and the axes and the horizontal plane they lie in.
package net.minecraft.core

enum class Direction(private val stepX: Int, private val stepY: Int, private val stepZ: Int) {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    fun getStepX(): Int = stepX
    fun getStepY(): Int = stepY
    fun getStepZ(): Int = stepZ

    /** Intermediary names of [getStepX] and [getStepZ]. */
    fun method_10148(): Int = getStepX()
    fun method_10165(): Int = getStepZ()

    enum class Axis {
        X, Y, Z;

        /** The one of the three values that lies on this axis. */
        fun choose(x: Double, y: Double, z: Double): Double = when (this) {
            X -> x
            Y -> y
            Z -> z
        }
    }

    /** The horizontal faces, in Minecraft's order (north, east, south, west). */
    enum class Plane(private val faces: List<Direction>) : Iterable<Direction> {
        HORIZONTAL(listOf(NORTH, EAST, SOUTH, WEST));

        override fun iterator(): Iterator<Direction> = faces.iterator()
    }

    companion object {
        /** Intermediary name of [UP]. */
        val field_11036: Direction get() = UP
    }
}
