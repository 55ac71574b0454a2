package org.melmevik.polyplus.client.nameplate.render

/**
 * The signed pitch handed on while the camera is out front.
 */
object FrontViewPitch {

    /** Flips [cached] unless it and [cameraPitch] are both non-zero with opposite signs. */
    fun facing(cached: Float, cameraPitch: Float): Float {
        // Flat inputs are always flipped.
        if (cameraPitch == 0.0f || cached == 0.0f) return -cached
        // Same sign flips, opposite signs keep the cached pitch.
        return if ((cached > 0.0f) == (cameraPitch > 0.0f)) -cached else cached
    }
}
