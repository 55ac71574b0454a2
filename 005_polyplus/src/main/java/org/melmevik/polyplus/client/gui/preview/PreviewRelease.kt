/*
 * Compose disposal handle that releases the renderer's preview for its key.
 */
package org.melmevik.polyplus.client.gui.preview

import androidx.compose.runtime.DisposableEffectResult

internal class PreviewRelease(private val previewKey: Any?) : DisposableEffectResult {
    override fun dispose() {
        PlayerPreviewRenderer.release(previewKey)
    }
}
