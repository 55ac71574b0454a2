package org.melmevik.polyplus.api.lobby

import org.jetbrains.annotations.ApiStatus

/**
 * Chosen once per session through LobbyApi.start. LobbyHandle offers no way to change it.
 */
@ApiStatus.Experimental
enum class LobbyMode {
    /** PolyPlus renders its own backdrop and chrome. */
    STANDALONE,
    /** A consumer renders its own UI around the injected terrain. */
    EMBEDDED
}
