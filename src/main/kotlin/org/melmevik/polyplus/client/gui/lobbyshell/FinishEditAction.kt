package org.melmevik.polyplus.client.gui.lobbyshell

/** Finishes the current edit. */
internal class FinishEditAction(private val lobby: LobbyShell) : () -> Unit {

    /**
     * Every call goes to the shell; repeated calls are not filtered here.
     */
    override fun invoke() = lobby.finishEdit()
}
