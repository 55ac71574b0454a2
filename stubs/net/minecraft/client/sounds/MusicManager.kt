// Stand-in for Minecraft's music manager (host class, not rebuilt): the game's music, which the stand-in never starts.
// The lobby's MixinMusicManager head hook runs at the start of its tick, as Mixin merges it.
package net.minecraft.client.sounds

import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import org.melmevik.polyplus.mixin.client.lobby.MixinMusicManager
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

class MusicManager(private val soundManager: SoundManager) {
    /** The game's per-tick music step: the stand-in picks no situational track, so the one playing stays. */
    fun tick() {
        val head = CallbackInfo("method_18669", true)
        MixinHandlers.call(MixinMusicManager(), "polyplus\$holdForLobbyAmbience", head)
        if (head.isCancelled) return
    }

    /** Intermediary name of [tick]. */
    fun method_18669() = tick()

    /** Stops the track playing; the stand-in starts none. */
    fun stopPlaying() {}
}
