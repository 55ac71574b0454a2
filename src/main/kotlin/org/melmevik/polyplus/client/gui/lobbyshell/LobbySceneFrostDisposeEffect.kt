package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.DisposableEffectResult
import org.melmevik.polyplus.client.lobby.GlassRegistry

/** Removes the scene frost entry from the glass registry on dispose. */
internal class LobbySceneFrostDisposeEffect(
    private val registry: GlassRegistry,
    private val key: Any,
) : DisposableEffectResult {
    override fun dispose() {
        // Removal goes by [key] alone, so it must equal the key the entry was added under.
        registry.remove(key)
    }
}
