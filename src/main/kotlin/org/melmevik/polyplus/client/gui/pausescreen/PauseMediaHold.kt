/*
 * Pauses system media when the pause menu opens in a focused window, and resumes it once the menu
 * closes with focus back, unless the user meanwhile switched tracks or resumed playback. A tick
 * handler calls tick, which picks forget, finish, start or watch from world, screen and focus
 * state. inMenu, the paused token and the track snapshot carry the hold between ticks. The session
 * stays acquired while the feature is enabled, a token is held, or for SETTLE_MS after a resume.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import net.minecraft.class_433
import net.minecraft.class_437

import org.melmevik.mediasession.MediaInfo
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.media.SystemMedia
import org.melmevik.polyplus.client.utils.ClientPlatform

private const val SETTLE_MS = 2_000L

object PauseMediaHold {

    private var inMenu = false
    private var paused: SystemMedia.Paused? = null
    private var track: MediaInfo? = null
    private var warm = false
    private var warmUntil = 0L

    fun initialize() {
        object : EventHandler<TickEvent.End>() {
            override fun handle(event: TickEvent.End): Boolean {
                // runCatching drops any exception so a media failure cannot break the tick event.
                runCatching { tick() }
                return false
            }

            override fun getEventClass(): Class<TickEvent.End> = TickEvent.End::class.java
        }.register()
    }

    private fun tick() {
        val inWorld = PausePlatform.player() != null
        val enabled = inWorld && PolyPlusPauseConfig.pauseMediaInMenu && SystemMedia.supported()
        val screen = ClientPlatform.currentScreen()
        when {
            !inWorld -> forget()
            // A closed screen without focus only watches, so the hold waits until focus returns.
            screen == null && ClientPlatform.windowFocused() -> finish()
            screen == null -> watch()
            // inMenu makes start run once per menu visit; other screens fall through to watch.
            !inMenu && enabled && screen.isPauseMenu() -> start()
            else -> watch()
        }
        setWarm(enabled || paused != null || System.currentTimeMillis() < warmUntil)
    }

    private fun class_437.isPauseMenu() = when (this) {
        is OneClientPauseScreen -> true
        is class_433 -> method_53558()
        else -> false
    }

    private fun start() {
        inMenu = true
        // inMenu is set before the focus check, so an unfocused open never pauses on later ticks
        // of the same visit.
        if (!ClientPlatform.windowFocused()) return
        val now = SystemMedia.current()
        paused = SystemMedia.pause()
        track = now.takeIf { paused != null }
    }

    private fun watch() {
        val token = paused ?: return
        // Media from a different player than the paused one leaves the hold alone.
        val now = SystemMedia.current()?.takeIf { it.player == token.player } ?: return
        val moved = now.title != track?.title || now.artist != track?.artist
        // Example: paused at atMs 1000, a playing sample at 3500 drops the hold, while one at 2500
        // is treated as settling.
        val manual = now.playing && now.sampledAtMs > token.atMs + SETTLE_MS
        if (moved || manual) {
            paused = null
            track = null
        }
    }

    private fun finish() {
        // Drop the hold first if the user already resumed or switched tracks.
        watch()
        paused?.let { token ->
            if (SystemMedia.resume(token)) warmUntil = System.currentTimeMillis() + SETTLE_MS
        }
        // Clearing inMenu lets the next menu opening pause again.
        forget()
    }

    private fun forget() {
        inMenu = false
        paused = null
        track = null
    }

    private fun setWarm(wanted: Boolean) {
        if (wanted == warm) return
        warm = wanted
        if (wanted) SystemMedia.acquire() else SystemMedia.release()
    }
}
