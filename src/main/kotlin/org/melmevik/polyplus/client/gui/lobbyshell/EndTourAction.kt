/*
 * Wraps LobbyShell.endTour as a no-argument callback bound to one shell.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

/** Ends the tour. */
internal class EndTourAction(private val lobby: LobbyShell) : () -> Unit {

    override fun invoke() = lobby.endTour()
}
