package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.DisposableEffectResult

/** Clears the shell's account actions when the accounts dialog closes. */
class AccountsDialogDisposable(private val lobby: LobbyShell) : DisposableEffectResult {

    override fun dispose() {
        // Runs when the dialog's effect leaves composition, so the shell stops holding account
        // actions.
        lobby.accountActions = null
    }
}
