package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.DisposableEffectResult

/**
 * overChip is process wide, so any chip's disposal clears it.
 */
internal class KeyChipDisposable : DisposableEffectResult {
    // Cleared so the hover flag cannot linger after the chip is gone.
    override fun dispose() { KeyBindCapture.overChip = false }
}
