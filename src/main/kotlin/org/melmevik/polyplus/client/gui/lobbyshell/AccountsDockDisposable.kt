package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.DisposableEffectResult

/** Clears the lobby's accounts panel when the dock leaves composition. */
internal class AccountsDockDisposable(private val lobby: LobbyShell) : DisposableEffectResult {
    /**
     * Sets the panel to null whatever it holds at the moment of disposal.
     */
    override fun dispose() {
        lobby.accountsPanel = null
    }
}
