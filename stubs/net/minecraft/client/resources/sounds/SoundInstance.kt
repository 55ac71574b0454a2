// Stand-in for Minecraft's playing-sound interface (host type, not rebuilt): a sound the engine
// plays on a channel: whether it loops, where it is heard and how it fades with distance.
package net.minecraft.client.resources.sounds

import net.minecraft.util.RandomSource

interface SoundInstance {
    /** Whether the sound starts over when it ends, plays at the listener, how it fades with distance, and may start while silent. */
    fun isLooping(): Boolean = false
    fun isRelative(): Boolean = false
    fun getAttenuation(): Attenuation = Attenuation.LINEAR
    fun canStartSilent(): Boolean = false

    enum class Attenuation { NONE, LINEAR }

    companion object {
        @JvmStatic
        fun createUnseededRandom(): RandomSource = RandomSource.create()

        /** Intermediary name of [createUnseededRandom]. */
        @JvmStatic
        fun method_43221(): RandomSource = createUnseededRandom()
    }
}
