// Stand-in for Minecraft's sound manager (host class, not rebuilt): the registered sound events, read from
// every namespace's sounds.json at each resource load (its prepare and apply steps), and the engine it hands
// sounds to, which plays no sound of an event that isn't registered. It implements SimplePreparableReloadListenerInvoker, as the game's class does once the config's
// accessors are applied.
package net.minecraft.client.sounds

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.client.resources.sounds.AbstractSoundInstance
import net.minecraft.client.resources.sounds.Sound
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.server.packs.resources.ResourceManager
import net.minecraft.server.packs.resources.SimplePreparableReloadListener
import net.minecraft.util.profiling.InactiveProfiler
import net.minecraft.util.profiling.ProfilerFiller
import net.minecraft.util.valueproviders.ConstantFloat
import net.minecraft.resources.Identifier

class SoundManager : SimplePreparableReloadListener<Map<Identifier, WeighedSoundEvents>>(),
    org.melmevik.polyplus.mixin.client.access.SimplePreparableReloadListenerInvoker {
    private val registry = HashMap<Identifier, WeighedSoundEvents>()
    val soundEngine = SoundEngine()

    /** Each event of every namespace's sounds.json with its sounds: a file name, or an object naming it with its volume, pitch, weight, streaming and type. */
    override fun prepare(manager: ResourceManager, profiler: ProfilerFiller): Map<Identifier, WeighedSoundEvents> {
        val events = LinkedHashMap<Identifier, WeighedSoundEvents>()
        for (namespace in manager.getNamespaces()) {
            for (resource in manager.getResourceStack(Identifier.fromNamespaceAndPath(namespace, "sounds.json"))) {
                val file = resource.open().reader().use { JsonParser.parseReader(it).asJsonObject }
                for ((name, element) in file.entrySet()) {
                    val event = element.asJsonObject
                    val location = Identifier.fromNamespaceAndPath(namespace, name)
                    val subtitle = event["subtitle"]?.asString
                    val sounds = if (event["replace"]?.asBoolean == true) WeighedSoundEvents(location, subtitle).also { events[location] = it }
                    else events.getOrPut(location) { WeighedSoundEvents(location, subtitle) }
                    for (entry in event.getAsJsonArray("sounds") ?: continue) {
                        val sound = if (entry.isJsonObject) entry.asJsonObject else JsonObject().apply { addProperty("name", entry.asString) }
                        val id = sound["name"].asString.let { if (':' in it) Identifier.tryParse(it)!! else Identifier.fromNamespaceAndPath(namespace, it) }
                        sounds.addSound(Sound(
                            id, ConstantFloat.of(sound["volume"]?.asFloat ?: 1f), ConstantFloat.of(sound["pitch"]?.asFloat ?: 1f), sound["weight"]?.asInt ?: 1,
                            if (sound["type"]?.asString == "event") Sound.Type.SOUND_EVENT else Sound.Type.FILE,
                            sound["stream"]?.asBoolean ?: false, sound["preload"]?.asBoolean ?: false, sound["attenuation_distance"]?.asInt ?: 16,
                        ))
                    }
                }
            }
        }
        return events
    }

    override fun apply(preparations: Map<Identifier, WeighedSoundEvents>, manager: ResourceManager, profiler: ProfilerFiller) {
        registry.clear()
        registry.putAll(preparations)
    }

    /** A resource load's step for the sounds: both steps on the caller's thread. */
    fun reload(manager: ResourceManager) = apply(prepare(manager, InactiveProfiler.INSTANCE), manager, InactiveProfiler.INSTANCE)

    /** SimplePreparableReloadListenerInvoker's steps, as Mixin merges it into the game's class. */
    override fun `polyplus$prepare`(manager: ResourceManager, profiler: ProfilerFiller): Any = prepare(manager, profiler)

    @Suppress("UNCHECKED_CAST")
    override fun `polyplus$apply`(preparations: Any, manager: ResourceManager, profiler: ProfilerFiller) =
        apply(preparations as Map<Identifier, WeighedSoundEvents>, manager, profiler)

    fun register(events: WeighedSoundEvents) {
        registry[events.location] = events
    }

    fun getSoundEvent(location: Identifier): WeighedSoundEvents? = registry[location]

    /** Plays [sound]; as the game's engine does, nothing of an event that isn't registered. */
    fun play(sound: SoundInstance) {
        if (sound is AbstractSoundInstance && sound.resolve(this) == null) return
        soundEngine.play(sound)
    }

    fun stop(sound: SoundInstance) = soundEngine.stop(sound)

    fun isActive(sound: SoundInstance): Boolean = soundEngine.isActive(sound)

    /** Intermediary name of [play]. */
    fun method_4873(sound: SoundInstance) = play(sound)
}
