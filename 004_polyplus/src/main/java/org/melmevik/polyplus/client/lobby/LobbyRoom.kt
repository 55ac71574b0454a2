package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_32594356

/**
 * Per-cell data for a [SIDE] × [SIDE] grid centred on [origin], each array indexed by [index].
 */
class LobbyRoom(
    val origin: C_32594356,
    val biome: String,
    val realm: LobbyRealm = LobbyRealm.OVERWORLD
) {
    /**
     * Every array has CELLS entries, so one index addresses all layers of a cell.
     */
    val floor = IntArray(CELLS)
    val headroom = IntArray(CELLS)
    val beauty = IntArray(CELLS)
    val block = IntArray(CELLS)
    val crown = IntArray(CELLS)
    val light = FloatArray(CELLS)
    val lit = BooleanArray(CELLS)
    val crafted = BooleanArray(CELLS)
    val kind = ByteArray(CELLS)

    /** Cell offsets from the origin, each in -[RADIUS]..[RADIUS], to the arrays' index. */
    fun index(cellX: Int, cellZ: Int) = (cellX + RADIUS) * SIDE + (cellZ + RADIUS)

    companion object {
        const val RADIUS = 20
        const val SIDE = RADIUS * 2 + 1
        // SIDE is 41, so CELLS is 1681; index(-20, -20) is 0 and index(20, 20) is 1680.
        const val CELLS = SIDE * SIDE

        const val DROP = 6
        const val RISE = 3

        const val MAX_HEADROOM = 16
    }
}
