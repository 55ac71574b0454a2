package org.melmevik.polyplus.client.lobby

import net.minecraft.client.Minecraft
import org.melmevik.oneconfig.internal.ui.sound.UiSounds
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.gui.pausescreen.PauseEvergreenMedia
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.Mods

/**
 * Quiets the UI ambience when lobby music is muted, or while Evergreen HUD media is playing with the
 * menus open.
 */
object AmbienceQuiet {
    private const val CHECK_TICKS = 10

    private var ticks = 0

    /** Whether the Evergreen media pause is currently acquired. */
    private var watching = false

    /** What was last passed to the UI sounds, so it is only sent again when it changes. */
    @JvmStatic
    var quiet: Boolean = false
        private set

    fun tick() {
        // Runs the check on every tenth call only; the counter goes back to 0 each time it reaches
        // CHECK_TICKS.
        if (++ticks < CHECK_TICKS) return
        ticks = 0

        val watch = PolyPlusLobbyConfig.muteAmbienceDuringMedia &&
            Mods.evergreenHud &&
            PauseEvergreenMedia.supported() &&
            menusOpen()

        if (watch != watching) {
            watching = watch
            // Acquire and release only on change, so the two stay balanced.
            if (watch) PauseEvergreenMedia.acquire() else PauseEvergreenMedia.release()
        }

        // Muted lobby music alone is enough; media playback only counts while the Evergreen pause
        // is held.
        val now = PolyPlusLobbyConfig.lobbyMusicMuted || (watching && PauseEvergreenMedia.playing())
        if (now == quiet) return
        // Recorded before the call, so a call that throws is not retried until the wanted state
        // changes again.
        quiet = now
        try {
            (UiSounds as Any as UiAmbienceAccess).`polyplus$setQuiet`(now)
        } catch (_: Throwable) {
            // Failures to reach the UI sounds are ignored.
        }
    }

    // No world loaded, or a screen is open.
    private fun menusOpen(): Boolean = Minecraft.getInstance().level == null || ClientPlatform.currentScreen() != null
}
