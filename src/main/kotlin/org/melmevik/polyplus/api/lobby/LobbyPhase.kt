package org.melmevik.polyplus.api.lobby

import org.jetbrains.annotations.ApiStatus

/**
 * Both LobbyApi.phase and each LobbyHandle.phase return this type.
 */
@ApiStatus.Experimental
enum class LobbyPhase {
    /** No scene running. */
    IDLE,
    /** A session is running and the scene is loading. */
    LOADING,
    /** The scene is built. */
    READY,
    /** The scene failed to build. */
    FAILED
}
