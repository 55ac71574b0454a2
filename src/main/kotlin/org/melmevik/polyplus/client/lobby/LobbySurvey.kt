/*
 * Holds survey data for a square grid of SIDE by SIDE columns centered on a lobby origin, kept in
 * parallel flat arrays that index() addresses. Callers fill the ground, top, block, kind and lit
 * values per cell. The companion's surface() finds a column's surface by probing shapes downward
 * through a caller-supplied lookup.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.core.BlockPos

/** Per-cell data sampled on a grid around a lobby origin. */
internal class LobbySurvey(
    /** The origin the grid is centered on; the flat arrays below index around it. */
    val origin: BlockPos,
    /** Lowest y of the world the survey was taken in. */
    val minY: Int,
    /** The realm this survey was taken in. */
    val realm: LobbyRealm = LobbyRealm.OVERWORLD,
) {
    /** Ground y per cell. */
    val ground = IntArray(SIDE * SIDE)

    /** Top y per cell. */
    val top = IntArray(SIDE * SIDE)

    /** Block value per cell. */
    val block = IntArray(SIDE * SIDE)

    /** Kind byte per cell (one of [UNLOADED] .. [WALL]). */
    val kind = ByteArray(SIDE * SIDE)

    /** Lit flag per cell. */
    val lit = BooleanArray(SIDE * SIDE)

    /** Number of hidden columns. */
    var hidden = 0

    /**
     * Shifts offsets from -RADIUS..RADIUS to 0..SIDE-1, rows by x: cell (0,0) gives 32*65+32 =
     * 2112, and (32,32) gives 4224 = CELLS-1; offsets outside that range are not checked.
     */
    fun index(cellX: Int, cellZ: Int): Int = (cellX + RADIUS) * SIDE + (cellZ + RADIUS)

    companion object {
        const val AIR = 0
        const val INVISIBLE = 1
        const val DECOR = 2
        const val SOLID = 3

        const val RADIUS = 32
        const val STEP = 2
        const val SIDE = RADIUS * 2 + 1
        const val CELLS = SIDE * SIDE

        const val UNLOADED: Byte = 0
        const val VOID: Byte = 1
        const val NATURAL: Byte = 2
        const val WATER: Byte = 3
        const val LAVA: Byte = 4
        const val BUILT: Byte = 5
        const val WALL: Byte = 6

        /**
         * Scans a column downward from [from] to [bottom] and returns the first y whose shape is [SOLID],
         * or [DECOR] when [ground] is false; returns `bottom - 1` if there is none.
         */
        inline fun surface(from: Int, bottom: Int, ground: Boolean, at: (Int) -> Int): Int {
            // The range is inclusive, and when from is below bottom, no y is probed and bottom - 1
            // is returned.
            for (y in from downTo bottom) {
                val shape = at(y)
                if (shape == SOLID) return y
                if (!ground && shape == DECOR) return y
            }
            return bottom - 1 // nothing solid all the way down
        }
    }
}
