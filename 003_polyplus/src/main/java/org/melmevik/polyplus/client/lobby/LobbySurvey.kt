/*
 * Stores survey results for a square grid of cells in parallel arrays, with index() giving each
 * cell its slot.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.class_2338

/** A square grid of cells surveyed around [origin]. */
internal class LobbySurvey(
    val origin: class_2338,
    val minY: Int,
    val realm: LobbyRealm = LobbyRealm.OVERWORLD
) {
    val ground = IntArray(CELLS)
    val top = IntArray(CELLS)
    val block = IntArray(CELLS)
    val kind = ByteArray(CELLS)
    val lit = BooleanArray(CELLS)

    /**
     * Cell coordinates run from -RADIUS to RADIUS. For example, (-32,-32) maps to 0 and (32,32)
     * maps to 64*65+64 = 4224, the last of 4225 slots.
     */
    fun index(cellX: Int, cellZ: Int): Int = (cellX + RADIUS) * SIDE + cellZ + RADIUS

    internal companion object {
        internal const val RADIUS = 32
        internal const val STEP = 2
        internal const val SIDE = RADIUS * 2 + 1
        internal const val CELLS = SIDE * SIDE
        /**
         * Each cell's kind holds one of these codes, and a fresh survey starts every cell at 0,
         * which is UNLOADED.
         */
        internal const val UNLOADED: Byte = 0
        internal const val VOID: Byte = 1
        internal const val NATURAL: Byte = 2
        internal const val WATER: Byte = 3
        internal const val LAVA: Byte = 4
        internal const val BUILT: Byte = 5
        internal const val WALL: Byte = 6
    }
}
