package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.atomic.AtomicBoolean

/** Clears the shown flag when the effect leaves the composition. */
private class ShownDisposer(private val shown: AtomicBoolean) : DisposableEffectResult {
    override fun dispose() {
        // A plain set clears the flag whatever value it held before.
        shown.set(false)
    }
}
