// Stand-in for Minecraft's weighted set of sounds for one event (host class, not rebuilt).
package net.minecraft.client.sounds

import net.minecraft.client.resources.sounds.Sound
import net.minecraft.resources.Identifier
import net.minecraft.util.RandomSource

class WeighedSoundEvents(val location: Identifier, val subtitle: String?) {
    private val sounds = ArrayList<Sound>()

    fun addSound(sound: Sound) {
        sounds.add(sound)
    }

    fun getWeight(): Int = sounds.sumOf { it.weight }

    /** One sound, picked by weight; null when there is none. */
    fun getSound(random: RandomSource): Sound? {
        val total = getWeight()
        if (total <= 0) return null
        var pick = random.nextInt(total)
        for (sound in sounds) {
            pick -= sound.weight
            if (pick < 0) return sound
        }
        return null
    }

    /** Intermediary name of [addSound]. */
    fun method_4885(sound: Sound) = addSound(sound)
}
