package org.melmevik.polyplus.client.lobby

import net.minecraft.class_2338

/**
 * A square patch of [SIDE] by [SIDE] cells centred on [origin]. Per-cell data lives in the
 * arrays below, addressed through [index].
 */
class LobbyRoom(
    val origin: class_2338,
    val biome: String,
    val realm: LobbyRealm = LobbyRealm.OVERWORLD,
) {
    val floor = IntArray(CELLS)

    val headroom = IntArray(CELLS)

    val kind = ByteArray(CELLS)

    val block = IntArray(CELLS)

    val crown = IntArray(CELLS)

    val light = FloatArray(CELLS)

    val lit = BooleanArray(CELLS)

    val crafted = BooleanArray(CELLS)

    val beauty = IntArray(CELLS)

    /** Array index of a cell given as an offset from the centre, each in -[RADIUS]..[RADIUS]. */
    fun index(cellX: Int, cellZ: Int) = (cellX + RADIUS) * SIDE + cellZ + RADIUS

    companion object {
        const val RADIUS = 20

        /**
         * With RADIUS 20, SIDE is 41 and CELLS is 1681. Index runs x-major: (-20,-20) is 0, the
         * centre is 840, and (20,20) is 1680.
         */
        const val SIDE = RADIUS * 2 + 1

        const val CELLS = SIDE * SIDE

        const val DROP = 6

        const val RISE = 3

        const val MAX_HEADROOM = 16
    }
}
