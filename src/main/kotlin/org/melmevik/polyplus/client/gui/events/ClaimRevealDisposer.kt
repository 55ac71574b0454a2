/*
 * when the effect is disposed, sets the shared lobby panel inset back to 0 so no offset outlives
 * it.
 */
package org.melmevik.polyplus.client.gui.events

import androidx.compose.runtime.DisposableEffectResult
import org.melmevik.polyplus.client.lobby.LobbyFraming

/** resets the lobby panel inset when disposed */
class ClaimRevealDisposer : DisposableEffectResult {
    override fun dispose() {
        LobbyFraming.panelInset = 0f
    }
}
