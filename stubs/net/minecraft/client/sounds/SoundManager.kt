// Stand-in for Minecraft's sound manager (host class, not rebuilt): the registered sound events, read from
// each namespace's assets/<namespace>/sounds.json (the first time one of its events is looked up, where
// the game reads them on a resource reload), and the engine it hands sounds to; as the game's engine
// does, it plays no sound of an event that isn't registered.
package net.minecraft.client.sounds

import com.google.gson.JsonParser
import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.AbstractSoundInstance
import net.minecraft.client.resources.sounds.Sound
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.resources.Identifier
import net.minecraft.util.valueproviders.ConstantFloat

class SoundManager {
    private val registry = HashMap<Identifier, WeighedSoundEvents>()
    private val namespacesRead = HashSet<String>()
    val soundEngine = SoundEngine()

    fun register(events: WeighedSoundEvents) {
        registry[events.location] = events
    }

    fun getSoundEvent(location: Identifier): WeighedSoundEvents? {
        if (namespacesRead.add(location.namespace)) readSounds(location.namespace)
        return registry[location]
    }

    /** Registers [namespace]'s events from its sounds.json: each event's sound files (a name, or an object with one). */
    private fun readSounds(namespace: String) {
        val file = Minecraft.getInstance().resourceManager.getResource(Identifier.fromNamespaceAndPath(namespace, "sounds.json")).orElse(null) ?: return
        val events = file.openAsReader().use { JsonParser.parseReader(it).asJsonObject }
        for ((name, definition) in events.entrySet()) {
            val event = WeighedSoundEvents(Identifier.fromNamespaceAndPath(namespace, name), definition.asJsonObject["subtitle"]?.asString)
            for (entry in definition.asJsonObject.getAsJsonArray("sounds")) {
                val sound = if (entry.isJsonObject) entry.asJsonObject else null
                val location = Identifier(sound?.get("name")?.asString ?: entry.asString)
                val stream = sound?.get("stream")?.asBoolean ?: false
                event.addSound(Sound(location, ConstantFloat.of(1f), ConstantFloat.of(1f), sound?.get("weight")?.asInt ?: 1, Sound.Type.FILE, stream, false, 16))
            }
            register(event)
        }
    }

    fun play(sound: SoundInstance) {
        if (sound is AbstractSoundInstance && sound.resolve(this) == null) return
        soundEngine.play(sound)
    }

    fun stop(sound: SoundInstance) = soundEngine.stop(sound)

    fun isActive(sound: SoundInstance): Boolean = soundEngine.isActive(sound)

    /** Intermediary name of [play]. */
    fun method_4873(sound: SoundInstance) = play(sound)
}
