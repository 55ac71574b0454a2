/*
 * Checks on every tenth call whether lobby ambience should be quiet. It holds a media watch
 * through PauseEvergreenMedia only while the option is on, the mod is present and supported, and
 * no level is loaded or a screen is open. It pushes each change of quiet to UiSounds once.
 */
package org.melmevik.polyplus.client.lobby

import androidx.compose.runtime.internal.StabilityInferred
import net.minecraft.client.Minecraft
import org.melmevik.oneconfig.internal.ui.sound.UiSounds
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.gui.pausescreen.PauseEvergreenMedia
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.Mods

@StabilityInferred(parameters = 1)
internal object AmbienceQuiet {
    private const val CHECK_TICKS = 10
    private var ticks = 0
    private var watching = false
    @JvmStatic
    var quiet = false
        private set

    fun tick() {
        // The pre-increment makes calls 1 to 9 return early, and the 10th resets the counter and
        // runs the check.
        if (++ticks < CHECK_TICKS) return
        ticks = 0
        val watch = PolyPlusLobbyConfig.muteAmbienceDuringMedia &&
                Mods.evergreenHud &&
                PauseEvergreenMedia.supported() &&
                menusOpen()
        // acquire and release run only on transitions, so they stay paired.
        if (watch != watching) {
            watching = watch
            if (watch) PauseEvergreenMedia.acquire() else PauseEvergreenMedia.release()
        }
        val now = PolyPlusLobbyConfig.lobbyMusicMuted || (watching && PauseEvergreenMedia.playing())
        if (now == quiet) return
        quiet = now
        // quiet is already updated, so if the cast or call fails, runCatching discards the error
        // and nothing retries until the state flips again.
        runCatching { (UiSounds as UiAmbienceAccess).`polyplus$setQuiet`(now) }
    }

    private fun menusOpen(): Boolean {
        val minecraft = Minecraft.m_20213497()
        return minecraft.level == null || ClientPlatform.currentScreen() != null
    }
}
