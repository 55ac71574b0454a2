// Stand-in for Minecraft's simple sound instance (host class, not rebuilt): a sound event played once at a place.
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
}
