package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_56057114
import net.minecraft.unmapped.C_66617355

/**
 * A copy of one chunk section at section height [y], with its block and sky light layers if
 * there are any.
 */
class LobbySectionCopy(
    val y: Int,
    val section: C_56057114,
    val blockLight: C_66617355?,
    val skyLight: C_66617355?,
)
