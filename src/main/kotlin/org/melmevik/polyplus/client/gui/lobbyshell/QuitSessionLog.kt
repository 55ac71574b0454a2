package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.stats.PlaySessions
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Logs the local player's play session. */
internal suspend fun logQuitSession() {
    // The UUID is read when this runs, and the call suspends until logging returns.
    PlaySessions.log(ClientPlatform.localPlayerUuid())
}
