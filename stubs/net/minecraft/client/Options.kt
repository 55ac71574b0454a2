// Stand-in for Minecraft's options (host class, not rebuilt): the frame-rate limit, the narrator
// setting, sound volumes, the key mappings mods register, and whether a key binding is held.
package net.minecraft.client

import java.io.File
import net.minecraft.sounds.SoundSource

class Options(minecraft: Minecraft?, gameDir: File?) {
    var framerateLimit = 120

    @JvmField
    var keyMappings: Array<KeyMapping> = emptyArray()
    var narratorStatus = NarratorStatus.OFF
    /** The render distance setting, in chunks. */
    var renderDistance = 12
    /** The "hide server address" setting (streamer mode). */
    @JvmField
    var hideServerAddress = false
    private val soundVolumes = java.util.EnumMap<SoundSource, Float>(SoundSource::class.java)

    /** The render distance in chunks (a server's view distance does not lower it here). */
    fun getEffectiveRenderDistance(): Int = renderDistance

    /** Intermediary name of [getEffectiveRenderDistance]. */
    fun method_38521(): Int = getEffectiveRenderDistance()

    fun getSoundSourceVolume(source: SoundSource): Float = soundVolumes[source] ?: 1f

    fun setSoundSourceVolume(source: SoundSource, volume: Float) {
        soundVolumes[source] = volume
    }

    companion object {
        /** The slider's top, which means no limit. */
        const val UNLIMITED_FRAMERATE = 260

        /** Whether [binding]'s key is held; an unbound key never is. */
        @JvmStatic
        fun isKeyDown(binding: KeyMapping): Boolean = binding.getKeyCode() != 0 && binding.isDown()

        /** Legacy (hashed) name of [isKeyDown]. */
        @JvmStatic
        fun m_40094820(binding: KeyMapping): Boolean = isKeyDown(binding)
    }
}
