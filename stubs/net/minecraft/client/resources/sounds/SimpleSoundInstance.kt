// Stand-in for Minecraft's simple sound instance (host class, not rebuilt): a sound event played once at a
// place, or as a menu sound.
package net.minecraft.client.resources.sounds

import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundSource
import net.minecraft.util.RandomSource

class SimpleSoundInstance(
    event: SoundEvent,
    source: SoundSource,
    volume: Float,
    pitch: Float,
    random: RandomSource,
    x: Double,
    y: Double,
    z: Double,
) : AbstractSoundInstance(event.location, source, random) {
    init {
        this.volume = volume
        this.pitch = pitch
        this.x = x
        this.y = y
        this.z = z
    }

    companion object {
        /** A menu sound: heard the same wherever the listener is, on the UI volume. */
        @JvmStatic
        @JvmOverloads
        fun forUI(event: SoundEvent, pitch: Float, volume: Float = 0.25f): SimpleSoundInstance =
            SimpleSoundInstance(event, SoundSource.UI, volume, pitch, RandomSource.create(), 0.0, 0.0, 0.0)

        /** Intermediary name of [forUI]. */
        @JvmStatic
        fun method_4757(event: SoundEvent, pitch: Float, volume: Float): SimpleSoundInstance = forUI(event, pitch, volume)

        @JvmStatic
        fun forUI(event: net.minecraft.core.Holder<SoundEvent>, pitch: Float): SimpleSoundInstance = forUI(event.value(), pitch)
    }
}
