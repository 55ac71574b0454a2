/*
 * Lets a disposable effect clear the shared lobby preview when it leaves composition.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.DisposableEffectResult
import org.melmevik.polyplus.client.lobby.LobbyWardrobe

/** Clears [LobbyWardrobe.preview] when the effect is disposed. */
class WardrobePreviewDisposer : DisposableEffectResult {
    override fun dispose() {
        LobbyWardrobe.preview = null
    }
}
