package org.melmevik.polyplus.client.gui.preview

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/**
 * The turn of a player preview that the pointer drives: [yaw] and [pitch] in degrees, and whether
 * the user has turned it ([userRotated]: the wardrobe then stops turning it by itself).
 */
@Stable
class PreviewRotation(initialYaw: Float, initialPitch: Float = 0f) {
    var yaw by mutableFloatStateOf(initialYaw)
    var pitch by mutableFloatStateOf(initialPitch)
    var userRotated by mutableStateOf(false)

    /** Turns by a pointer drag of [dx], [dy] pixels; the pitch stays within ±45 degrees. */
    fun drag(dx: Float, dy: Float) {
        yaw -= dx * DEGREES_PER_PIXEL
        pitch = (pitch + dy * DEGREES_PER_PIXEL).coerceIn(-MAX_PITCH, MAX_PITCH)
        userRotated = true
    }

    fun drag(delta: Offset) = drag(delta.x, delta.y)

    private companion object {
        const val DEGREES_PER_PIXEL = 0.5f
        const val MAX_PITCH = 45f
    }
}
