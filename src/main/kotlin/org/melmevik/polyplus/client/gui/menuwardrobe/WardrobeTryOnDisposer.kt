/*
 * Lets a disposable effect clear the shared lobby try-on when it leaves composition.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.DisposableEffectResult
import org.melmevik.polyplus.client.gui.preview.PreviewTryOn

/** Clears [PreviewTryOn.lobby] on dispose, but only if it still holds [tryOn]. */
class WardrobeTryOnDisposer(private val tryOn: PreviewTryOn) : DisposableEffectResult {
    override fun dispose() {
        // The identity check keeps this from clearing a newer try-on that was installed after this
        // one.
        if (PreviewTryOn.lobby === tryOn) PreviewTryOn.lobby = null
    }
}
