/*
 * Every CHECK_TICKS calls to tick, decides whether OneConfig's ambience should be quiet and pushes
 * any change through UiSounds cast to UiAmbienceAccess. Watching system media is switched on and
 * off with acquire and release, and the watching flag keeps each acquire matched by one release.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.class_310
import org.melmevik.oneconfig.internal.ui.sound.UiSounds
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.media.SystemMedia
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Quiets OneConfig's UI-ambience music when lobby music is muted, or, if enabled,
 * while system media is playing and menus are open.
 */
internal object AmbienceQuiet {
    private const val CHECK_TICKS = 10 // menus don't need a check every tick

    private var ticks = 0
    private var watching = false

    /** Whether OneConfig's ambience is currently quieted. */
    @JvmStatic
    var quiet = false
        private set

    fun tick() {
        ticks++
        if (ticks < CHECK_TICKS) return
        ticks = 0

        // System media is only watched while it is wanted.
        val want = PolyPlusLobbyConfig.muteAmbienceDuringMedia &&
            SystemMedia.supported() && menusOpen()
        if (want != watching) {
            watching = want
            // Acquire and release run only when want changes, keeping the calls paired.
            if (want) SystemMedia.acquire() else SystemMedia.release()
        }

        val now = PolyPlusLobbyConfig.lobbyMusicMuted || (watching && SystemMedia.playing())
        if (now == quiet) return
        quiet = now
        // runCatching swallows any failure of the cast or the call. Because quiet is already
        // updated, the push is not retried until the computed state flips again.
        runCatching { (UiSounds as Any as UiAmbienceAccess).`polyplus$setQuiet`(now) }
    }

    /** Whether no world is loaded or a screen is open. */
    private fun menusOpen(): Boolean =
        class_310.method_1551().field_1687 == null || ClientPlatform.currentScreen() != null
}
