/*
 * When the disposable effect that returns this result leaves the composition, it switches
 * PartyVoice's mic test off.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.DisposableEffectResult
import org.melmevik.polyplus.client.party.PartyVoice

class SocialPartyVoiceMenuPageDisposable : DisposableEffectResult {
    override fun dispose() {
        PartyVoice.setMicTest(false)
    }
}
