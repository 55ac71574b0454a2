/*
 * Suspending step that logs a play session under the local player's UUID.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.stats.PlaySessions
import org.melmevik.polyplus.client.utils.ClientPlatform

private suspend fun quitButtonLogSession() {
    PlaySessions.log(ClientPlatform.localPlayerUuid())
}
