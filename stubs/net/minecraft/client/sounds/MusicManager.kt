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

    fun stopPlaying() {
        current?.let(soundManager::stop)
        current = null
    }
}
