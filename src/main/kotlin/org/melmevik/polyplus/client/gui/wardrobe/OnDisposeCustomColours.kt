/*
 * Closes a nullable CustomColours when its Compose effect is disposed; when it is null, disposal
 * does nothing.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.DisposableEffectResult

/** Closes the custom colours, if any, when the effect is disposed. */
class OnDisposeCustomColours(private val colours: CustomColours?) : DisposableEffectResult {
    override fun dispose() {
        colours?.close()
    }
}
