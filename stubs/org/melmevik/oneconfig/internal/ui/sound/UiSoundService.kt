// Stand-in for OneConfig's UI sound service (the maker's library, not served): the player of its menu
// sounds and ambience loop; the stand-in host has no audio engine, so it only keeps whether the loop plays.
package org.melmevik.oneconfig.internal.ui.sound

class UiSoundService {
    private var ambiencePlaying = false

    fun startAmbience() {
        ambiencePlaying = true
    }

    /** Stops the ambience loop, at once or (with [fade]) after its fade-out. */
    fun stopAmbience(fade: Boolean) {
        ambiencePlaying = false
    }
}
