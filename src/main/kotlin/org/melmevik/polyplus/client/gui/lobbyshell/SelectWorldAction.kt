/*
 * Turns LobbyShell.selectWorld into a one-string callback, forwarding each world unchanged.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

/** Selects a world. */
internal class SelectWorldAction(private val lobby: LobbyShell) : (String) -> Unit {

    override fun invoke(world: String) = lobby.selectWorld(world)
}
