/*
 * Holds a volatile frame count that only advance() changes, by adding one.
 */
package org.melmevik.polyplus.client.pets

/**
 * A render-frame counter shared by pet effects, advanced once per render frame.
 */
object PetFrames {
    /** The current render frame. */
    @Volatile
    var frame = 0L
        private set

    fun advance() {
        frame++
    }
}
