// Stand-in for OneConfig's UI sounds (the maker's library, not served). The stand-in host plays no
// sound (no audio engine is rebuilt): the ambience loop is its service's flag, which the ambience
// switch turns on or off while OneConfig's ambience is active.
package org.melmevik.oneconfig.internal.ui.sound

import org.melmevik.oneconfig.internal.OneConfigConfig

object UiSounds {
    /** Whether OneConfig's ambience is active (no OneConfig screen of the stand-in starts it). */
    private var ambienceActive = false

    private val service = UiSoundService()

    private fun getService(): UiSoundService? = service

    private fun startAmbienceIfEnabled() {
        if (OneConfigConfig.enableUIAmbience) service.startAmbience()
    }

    /** Lets go of OneConfig's menu ambience so another owner's music can play. */
    fun releaseAmbience() = synchronized(UiSounds::class.java) {
        ambienceActive = false
        service.stopAmbience(true)
    }

    /** Applies a changed ambience switch or volume to the loop. */
    fun refreshAmbience() = synchronized(UiSounds::class.java) {
        if (!ambienceActive) return@synchronized
        if (OneConfigConfig.enableUIAmbience) startAmbienceIfEnabled() else service.stopAmbience(false)
    }
}
