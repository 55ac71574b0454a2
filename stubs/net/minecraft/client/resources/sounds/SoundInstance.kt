// Stand-in for Minecraft's playing-sound interface (host type, not rebuilt): a sound the engine
// plays on a channel.
package net.minecraft.client.resources.sounds

import net.minecraft.util.RandomSource

interface SoundInstance {
    companion object {
        @JvmStatic
        fun createUnseededRandom(): RandomSource = RandomSource.create()

        /** Intermediary name of [createUnseededRandom]. */
        @JvmStatic
        fun method_43221(): RandomSource = createUnseededRandom()
    }
}
