package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.DisposableEffectResult

/** Releases [PauseEvergreenMedia] when the effect leaves the composition. */
private class RememberTrackDisposable : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        PauseEvergreenMedia.release()
    }
}
