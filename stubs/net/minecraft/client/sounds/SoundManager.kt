// Stand-in for Minecraft's sound manager (host class, not rebuilt): the registered sound events, and the
// engine it hands sounds to.
package net.minecraft.client.sounds

import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.resources.Identifier

class SoundManager {
    private val registry = HashMap<Identifier, WeighedSoundEvents>()
    val soundEngine = SoundEngine()

    fun register(events: WeighedSoundEvents) {
        registry[events.location] = events
    }

    fun getSoundEvent(location: Identifier): WeighedSoundEvents? = registry[location]

    fun play(sound: SoundInstance) = soundEngine.play(sound)

    fun stop(sound: SoundInstance) = soundEngine.stop(sound)

    fun isActive(sound: SoundInstance): Boolean = soundEngine.isActive(sound)

    /** Intermediary name of [play]. */
    fun method_4873(sound: SoundInstance) = play(sound)
}
