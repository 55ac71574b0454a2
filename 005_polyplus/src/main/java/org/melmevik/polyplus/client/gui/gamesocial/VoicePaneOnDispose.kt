/*
 * Dispose handler that switches PartyVoice's mic test off when the voice pane leaves composition.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.runtime.DisposableEffectResult
import org.melmevik.polyplus.client.party.PartyVoice

private class VoicePaneOnDispose : DisposableEffectResult {
    override fun dispose() {
        PartyVoice.micTest = false
    }
}
