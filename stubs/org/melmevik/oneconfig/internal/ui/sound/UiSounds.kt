// Stand-in for OneConfig's UI sounds (the maker's library, not served). The stand-in host plays no
// sound (no audio engine is rebuilt), so OneConfig holds no ambience loop to hand back.
package org.melmevik.oneconfig.internal.ui.sound

object UiSounds {
    /** Lets go of OneConfig's menu ambience so another owner's music can play. */
    fun releaseAmbience() {}

    /** Applies a changed ambience switch or volume to the loop (none plays here). */
    fun refreshAmbience() {}
}
