/*
 * Repeatedly captures a player preview through PlayerPreviewRenderer and publishes the bitmaps
 * into a Compose produceState scope. Each attempt reads the current yaw, pitch and size, requests
 * a capture, then polls the renderer's cache every 16 ms.
 */
package org.melmevik.polyplus.client.gui.preview

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun playerPreviewBitmapLoop(
    previewKey: Any?,
    source: PlayerPreviewSource,
    modelScale: Float,
    verticalAnchor: Float,
    scope: ProduceStateScope<ImageBitmap?>,
    yaw: MutableFloatState,
    pitch: MutableFloatState,
    sizePx: MutableState<IntSize>,
) {
    // Up to three capture attempts; each waits at most a second for a new
    // bitmap to show up in the renderer's cache.
    repeat(3) { attempt ->
        if (attempt > 0) delay(250)
        // Taken before capture so the poll can tell a fresh bitmap from the cached one.
        val previous = PlayerPreviewRenderer.cached(previewKey)
        PlayerPreviewRenderer.capture(
            source,
            yaw.floatValue, pitch.floatValue,
            sizePx.value.width, sizePx.value.height,
            modelScale = modelScale, verticalAnchor = verticalAnchor,
            previewKey = previewKey,
        )
        // Keeps the older bitmap visible while waiting.
        if (previous != null) scope.value = previous
        withTimeoutOrNull(1_000) {
            while (true) {
                delay(16)
                val bmp = PlayerPreviewRenderer.cached(previewKey)
                // Compares by reference, so any new object counts as fresh.
                if (bmp != null && bmp !== previous) {
                    scope.value = bmp
                    // Exits only the polling block; the remaining attempts still run.
                    return@withTimeoutOrNull
                }
            }
        }
    }
}
