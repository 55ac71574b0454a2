/*
 * Turns LobbyShell.watch into a ReplayEntry callback, forwarding each entry to the shell given at
 * construction.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.compat.replay.ReplayEntry

/** Watches the given replay. */
internal class WatchAction(private val lobby: LobbyShell) : (ReplayEntry) -> Unit {

    override fun invoke(entry: ReplayEntry) = lobby.watch(entry)
}
