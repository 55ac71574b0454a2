/*
 * Zeroes LobbyFraming.panelInset when its disposable effect ends, clearing the docked panel's
 * inset.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.DisposableEffectResult

import org.melmevik.polyplus.client.lobby.LobbyFraming

private class DockedPanelDisposable : DisposableEffectResult {
    override fun dispose() {
        LobbyFraming.panelInset = 0f
    }
}
