/*
 * Clears the lobby wardrobe preview when the Compose effect that returned this result is disposed.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.DisposableEffectResult
import org.melmevik.polyplus.client.lobby.LobbyWardrobe

internal class WardrobePreviewDisposer : DisposableEffectResult {
    public override fun dispose() {
        LobbyWardrobe.preview = null
    }
}
