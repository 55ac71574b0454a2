package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_94584382

/**
 * A fixed viewpoint: the position and the yaw to face.
 */
data class LobbySlot(val pos: C_94584382, val yaw: Float)
