/*
 * Turns LobbyShell.host into a one-string callback, forwarding the world unchanged.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

/** Hosts the given world. */
internal class HostAction(private val lobby: LobbyShell) : (String) -> Unit {

    override fun invoke(world: String) = lobby.host(world)
}
