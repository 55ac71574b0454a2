package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_32594356
import net.minecraft.unmapped.C_94584382

/** A ray hit: what kind of thing was struck, where, and at which block. */
internal class LobbyHit(
    val type: Type,
    val location: C_94584382,
    val blockPos: C_32594356,
) {
    /**
     * Only MISS and BLOCK exist. A MISS still carries a location and a block position.
     */
    enum class Type { MISS, BLOCK }
}
