package org.melmevik.polyplus.client.gui.lobbyshell

/** Finishes the current delete. */
internal class FinishDeleteAction(private val lobby: LobbyShell) : () -> Unit {

    /**
     * No guard here, so each repeated invocation reaches finishDelete again.
     */
    override fun invoke() = lobby.finishDelete()
}
