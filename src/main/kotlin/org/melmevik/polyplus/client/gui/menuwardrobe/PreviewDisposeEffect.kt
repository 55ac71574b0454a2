/*
 * When the owning DisposableEffect leaves composition, clears the shared lobby wardrobe preview to
 * null.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.DisposableEffectResult
import org.melmevik.polyplus.client.lobby.LobbyWardrobe

class PreviewDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        LobbyWardrobe.preview = null
    }
}
