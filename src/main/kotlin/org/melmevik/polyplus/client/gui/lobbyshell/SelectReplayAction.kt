/*
 * Turns LobbyShell.select into a ReplayEntry callback, forwarding each entry to the held shell.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.compat.replay.ReplayEntry

/** Selects a replay. */
internal class SelectReplayAction(private val lobby: LobbyShell) : (ReplayEntry) -> Unit {

    override fun invoke(entry: ReplayEntry) = lobby.select(entry)
}
