/*
 * On dispose, clears OnboardingKeys.dismiss, but only while it still holds this exact close
 * callback.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.DisposableEffectResult

class CardDropdownDisposable(
    private val close: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        if (OnboardingKeys.dismiss === close) OnboardingKeys.dismiss = null
    }
}
