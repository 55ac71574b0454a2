package org.melmevik.polyplus.client.lobby

import net.minecraft.core.BlockPos

// Per-cell data for the square of lobby cells centred on the origin.
class LobbyRoom(
    val origin: BlockPos,
    val biome: String,
    val realm: LobbyRealm = LobbyRealm.OVERWORLD,
) {
    /**
     * Every array holds CELLS entries, addressed through index().
     */
    val floor = IntArray(CELLS)
    val headroom = IntArray(CELLS)
    val kind = ByteArray(CELLS)
    val block = IntArray(CELLS)
    val crown = IntArray(CELLS)
    val light = FloatArray(CELLS)
    val lit = BooleanArray(CELLS)
    val crafted = BooleanArray(CELLS)
    val beauty = IntArray(CELLS)

    // Maps a cell offset from the origin, each axis in -RADIUS..RADIUS, to its array index.
    fun index(cellX: Int, cellZ: Int): Int = (cellX + RADIUS) * SIDE + (cellZ + RADIUS)

    companion object {
        // RADIUS 20 gives SIDE 41 and CELLS 1681; index(-20, -20) is 0, index(0, 0) is 840 and
        // index(20, 20) is 1680.
        const val RADIUS = 20
        const val SIDE = RADIUS * 2 + 1
        const val CELLS = SIDE * SIDE
        const val DROP = 6
        const val RISE = 3
        const val MAX_HEADROOM = 16
    }
}
