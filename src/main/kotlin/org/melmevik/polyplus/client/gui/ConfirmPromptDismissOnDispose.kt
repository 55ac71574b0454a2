/*
 * Dismisses the confirm prompt when a Compose effect is disposed.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.DisposableEffectResult

private class ConfirmPromptDismissOnDispose : DisposableEffectResult {
    override fun dispose() {
        ConfirmPrompt.dismiss()
    }
}
