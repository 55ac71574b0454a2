// Stand-in for OneConfig's UI sounds (the maker's library, not served). The stand-in host plays no
// sound (no audio engine is rebuilt): the ambience loop is its service's flag, which the ambience
// switch turns on or off while OneConfig's ambience is active. MixinUiSounds is merged in, as Mixin
// merges it into OneConfig's class: the lobby may hold the ambience back, and the lobby quiets it.
package org.melmevik.oneconfig.internal.ui.sound

import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import org.melmevik.oneconfig.internal.OneConfigConfig
import org.melmevik.polyplus.client.lobby.UiAmbienceAccess
import org.melmevik.polyplus.mixin.compat.oneconfig.MixinUiSounds
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

object UiSounds : UiAmbienceAccess {
    /** Whether OneConfig's ambience is active (no OneConfig screen of the stand-in starts it). */
    private var ambienceActive = false

    private val service = UiSoundService()

    /** The mixin's handlers run on this instance. */
    private val merged = object : MixinUiSounds() {}

    private fun getService(): UiSoundService? = service

    private fun startAmbienceIfEnabled() {
        val hook = CallbackInfo("startAmbienceIfEnabled", true)
        MixinHandlers.call(merged, "polyplus\$yieldToLobby", hook)
        if (hook.isCancelled) return
        if (OneConfigConfig.enableUIAmbience) service.startAmbience()
    }

    /** MixinUiSounds' quiet switch: stops the running ambience, or starts it again unless the lobby holds it. */
    override fun `polyplus$setQuiet`(quiet: Boolean) = synchronized(UiSounds::class.java) {
        if (!ambienceActive) return@synchronized
        if (!quiet) startAmbienceIfEnabled() else getService()?.stopAmbience(false)
    }

    /** Lets go of OneConfig's menu ambience so another owner's music can play. */
    fun releaseAmbience() = synchronized(UiSounds::class.java) {
        ambienceActive = false
        service.stopAmbience(true)
    }

    /** Applies a changed ambience switch or volume to the loop. */
    fun refreshAmbience() = synchronized(UiSounds::class.java) {
        if (!ambienceActive) return@synchronized
        if (OneConfigConfig.enableUIAmbience) startAmbienceIfEnabled() else service.stopAmbience(false)
    }
}
