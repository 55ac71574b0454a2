package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.DisposableEffectResult
import org.melmevik.polyplus.client.lobby.GlassRegistry

/** Removes a panel's entry from the glass registry on dispose. */
internal class LobbyPanelDisposeEffect(
    private val registry: GlassRegistry,
    private val key: Any,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this removal the registry would keep the disposed panel's entry under [key].
        registry.remove(key)
    }
}
