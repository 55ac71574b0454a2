/*
 * Stops KeyBindsPlatform when the Compose effect returning this result leaves composition.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.DisposableEffectResult

internal class KeyBindsSectionDisposable : DisposableEffectResult {
    override fun dispose() =
        KeyBindsPlatform.stop()
}
