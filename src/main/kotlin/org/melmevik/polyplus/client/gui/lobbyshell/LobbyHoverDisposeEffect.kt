package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.DisposableEffectResult
import org.melmevik.polyplus.client.lobby.LobbyScene

/** Clears the scene focus on dispose if it still points at [name]. */
internal class LobbyHoverDisposeEffect(private val name: String) : DisposableEffectResult {
    override fun dispose() {
        // Clears only if the focus is still this name, so a newer focus target is kept.
        if (LobbyScene.focused == name) LobbyScene.clearFocus()
    }
}
