package org.melmevik.polyplus.client.lobby

/** Whether scene capture is open where the player is (LobbyCapture.spotAccess). */
sealed interface LobbySpotAccess {
    /** Capture can run here. */
    data object Ready : LobbySpotAccess

    /** Capture isn't offered here at all (no world, turned off, the lobby's own terrain). */
    data class Hidden(val reason: String) : LobbySpotAccess

    /** Capture is offered, but this server or its pack refuses it. */
    data class Blocked(val reason: String) : LobbySpotAccess
}
