/*
 * Holds a LobbyShell and calls its openRealms each time it is invoked.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

/**
 * Bound reference to [LobbyShell.openRealms].
 */
internal class ServerActionsOpenRealms(
    private val lobby: LobbyShell,
) : () -> Unit {
    override fun invoke() {
        lobby.openRealms()
    }
}
