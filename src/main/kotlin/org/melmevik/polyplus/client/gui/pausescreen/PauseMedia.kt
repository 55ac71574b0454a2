/*
 * Keeps the system media session acquired only while the given widget sits on the surface that
 * matches the current scene, and builds snapshots of the playing track for display.
 * keepWarmInWorld registers a tick handler that shares the ticks counter and warm flag with
 * setWarm, so every tenth end-of-tick it recomputes the wanted state and turns each change into
 * exactly one acquire or release. read is independent and can be called at any time.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.gui.widgets.ShellWidgetRegistry
import org.melmevik.polyplus.client.gui.widgets.WidgetSurface
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.media.SystemMedia

private const val WARM_CHECK_TICKS = 10

object PauseMedia {

    private var warm = false
    private var ticks = 0

    /** Every [WARM_CHECK_TICKS] ticks, re-checks whether system media should stay warm for [widgetId]. */
    fun keepWarmInWorld(widgetId: String) {
        object : EventHandler<TickEvent.End>() {
            override fun handle(event: TickEvent.End): Boolean {
                // Pre-increment means ticks 1 to 9 return early and the tenth tick resets the
                // counter and runs the check.
                if (++ticks < WARM_CHECK_TICKS) return false
                ticks = 0
                setWarm(wantsWarm(widgetId))
                return false
            }

            override fun getEventClass(): Class<TickEvent.End> = TickEvent.End::class.java
        }.register()
    }

    /**
     * Any exception from the scene, player or registry queries counts as not wanted, so a failure
     * releases the session instead of escaping the tick handler.
     */
    private fun wantsWarm(widgetId: String): Boolean = try {
        SystemMedia.supported() && when {
            // In the lobby, the widget must be on the lobby surface.
            LobbyScene.showing() -> ShellWidgetRegistry.contains(WidgetSurface.LOBBY, widgetId)
            // In a world, the widget must be on the pause surface.
            PausePlatform.player() != null -> ShellWidgetRegistry.contains(WidgetSurface.PAUSE, widgetId)
            else -> false
        }
    } catch (e: Throwable) {
        false
    }

    private fun setWarm(wanted: Boolean) {
        // Only transitions reach SystemMedia, keeping acquire and release calls paired.
        if (wanted == warm) return
        warm = wanted
        if (wanted) SystemMedia.acquire() else SystemMedia.release()
    }

    /** Snapshot of the current system media with its artwork, or `null` when there is none. */
    fun read(): PauseMediaTrack? {
        // With no current media the artwork is never fetched; with media but no artwork, cover,
        // accent and average are all null.
        val media = SystemMedia.current() ?: return null
        val art = SystemMedia.art()
        return PauseMediaTrack(
            title = media.title,
            artist = media.artist,
            player = media.player,
            playing = media.playing,
            positionMs = media.positionMs,
            lengthMs = media.lengthMs,
            sampledAtMs = media.sampledAtMs,
            canPrevious = media.canPrevious,
            canNext = media.canNext,
            canToggle = media.canToggle,
            art = art?.bitmap,
            artAccent = art?.accent,
            artAverage = art?.average,
        )
    }
}
