package org.melmevik.polyplus.client.lobby

import androidx.compose.runtime.internal.StabilityInferred
import net.minecraft.core.BlockPos

/**
 * A square grid of surveyed cells around [origin], [SIDE] cells on a side,
 * addressed through [index]. Each cell's [kind] is one of:
 *
 *  - **0** UNLOADED
 *  - **1** VOID
 *  - **2** NATURAL
 *  - **3** WATER
 *  - **4** LAVA
 *  - **5** BUILT
 *  - **6** WALL
 */
@StabilityInferred(parameters = 0)
class LobbySurvey(val origin: BlockPos, val minY: Int, val realm: LobbyRealm = LobbyRealm.OVERWORLD) {

    /**
     * Parallel arrays with one slot per cell, addressed by `index`. `kind` starts as UNLOADED (0).
     */
    val ground = IntArray(CELLS)
    val top = IntArray(CELLS)
    val block = IntArray(CELLS)
    val kind = ByteArray(CELLS)
    val lit = BooleanArray(CELLS)

    /**
     * Cell coordinates run from -RADIUS to RADIUS: (-32, -32) is 0, (0, 0) is 2112 and (32, 32) is
     * 4224. Arguments are not range-checked.
     */
    fun index(cellX: Int, cellZ: Int) = (cellX + RADIUS) * SIDE + cellZ + RADIUS

    companion object {
        const val RADIUS = 32
        const val STEP = 2
        /**
         * 65 cells a side, 4225 in all.
         */
        const val SIDE = RADIUS * STEP + 1
        const val CELLS = SIDE * SIDE

        const val UNLOADED: Byte = 0
        const val VOID: Byte = 1
        const val NATURAL: Byte = 2
        const val WATER: Byte = 3
        const val LAVA: Byte = 4
        const val BUILT: Byte = 5
        const val WALL: Byte = 6
    }
}
