package org.melmevik.polyplus.client.emotes.props

import org.melmevik.polyplus.client.cosmetics.access.AvatarEmoteRenderAccess
import org.melmevik.polyplus.client.emotes.playback.EmoteController

/**
 * The controller bound to this render state, if it is currently active.
 */
internal fun controllerOf(state: Any): EmoteController? =
    (state as? AvatarEmoteRenderAccess)?.`polyplus$boundEmoteController`()?.takeIf { it.isActive }
