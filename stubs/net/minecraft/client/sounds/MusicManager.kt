// Stand-in for Minecraft's music manager (host class, not rebuilt): the game's music, which the stand-in never starts.
package net.minecraft.client.sounds

class MusicManager(private val soundManager: SoundManager) {
    /** The game's per-tick music step: the stand-in picks no situational track, so the one playing stays. */
    fun tick() {}

    /** Intermediary name of [tick]. */
    fun method_18669() = tick()

    /** Stops the track playing; the stand-in starts none. */
    fun stopPlaying() {}
}
