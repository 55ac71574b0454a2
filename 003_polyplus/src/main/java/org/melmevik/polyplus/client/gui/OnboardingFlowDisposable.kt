/*
 * On dispose, resets OnboardingKeys by calling its clear function.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.DisposableEffectResult

class OnboardingFlowDisposable : DisposableEffectResult {
    override fun dispose() {
        OnboardingKeys.clear()
    }
}
