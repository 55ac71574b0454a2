/*
 * Handed back from a DisposableEffect; Compose calls dispose on removal and also on restart when
 * the effect's keys change.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.DisposableEffectResult

/** Clears [OnboardingKeys] when the onboarding flow leaves composition. */
class OnboardingFlowDisposable : DisposableEffectResult {
    override fun dispose() {
        OnboardingKeys.clear()
    }
}
