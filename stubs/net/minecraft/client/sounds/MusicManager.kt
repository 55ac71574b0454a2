// Stand-in for Minecraft's music manager (host class, not rebuilt): the music track playing, if any.
package net.minecraft.client.sounds

import net.minecraft.client.resources.sounds.SoundInstance

class MusicManager(private val soundManager: SoundManager) {
    private var current: SoundInstance? = null

    fun startPlaying(music: SoundInstance) {
        stopPlaying()
        current = music
        soundManager.play(music)
    }

    /** The game's per-tick music step: the stand-in picks no situational track, so the one playing stays. */
    fun tick() {}

    /** Intermediary name of [tick]. */
    fun method_18669() = tick()

    fun stopPlaying() {
        current?.let(soundManager::stop)
        current = null
    }
}
