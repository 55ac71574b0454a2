package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_32594356

class LobbySurvey(
    val origin: C_32594356,
    val minY: Int,
    /** The realm the survey was taken in. */
    val realm: LobbyRealm = LobbyRealm.OVERWORLD,
) {
    /**
     * Cells from -RADIUS to RADIUS map row by row along X: (-32,-32) gives 0, (0,0) gives 2112,
     * and (32,32) gives 4224.
     */
    fun index(cellX: Int, cellZ: Int): Int = (cellX + RADIUS) * SIDE + cellZ + RADIUS

    val ground = IntArray(CELLS)
    val top = IntArray(CELLS)
    val block = IntArray(CELLS)
    val kind = ByteArray(CELLS)
    val lit = BooleanArray(CELLS)

    companion object {
        /** The region is a square of cells around the origin. */
        const val RADIUS = 32

        const val STEP = 2

        // The centre cell makes the side odd: 65 cells, or 4225 in all.
        const val SIDE = RADIUS * 2 + 1

        const val CELLS = SIDE * SIDE

        // The survey's view of each cell.
        const val UNLOADED: Byte = 0

        const val VOID: Byte = 1
        const val NATURAL: Byte = 2
        const val WATER: Byte = 3
        const val LAVA: Byte = 4
        const val BUILT: Byte = 5
        const val WALL: Byte = 6
    }
}
