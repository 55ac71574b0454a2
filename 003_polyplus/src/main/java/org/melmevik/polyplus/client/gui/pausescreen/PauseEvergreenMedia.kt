package org.melmevik.polyplus.client.gui.pausescreen

import org.melmevik.evergreenhud.client.utils.media.MediaCommand
import org.melmevik.evergreenhud.client.utils.media.MediaService
import org.melmevik.oneconfig.api.event.v1.events.Event
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.lobby.LobbyScene

private const val WARM_CHECK_TICKS = 10

/**
 * The pause menu's bridge to EvergreenHUD's media service.
 *
 *  Every call is guarded, so a missing or unsupported service reads as
 *  nothing playing.
 */
internal object PauseEvergreenMedia {
    fun supported(): Boolean = runCatching { MediaService.isSupported }.getOrDefault(false)

    /**
     * Keep the listener warm while it is wanted.
     *
     * Every [WARM_CHECK_TICKS] ticks, the connection is held while the player is in a world,
     * the lobby scene is not showing, the widget is added and the service is supported.
     */
    fun keepWarmInWorld(widgetId: String) {
        object : EventHandler<TickEvent.End>() {
            override fun handle(event: Event): Boolean {
                // At 20 ticks a second, the check runs every half second.
                if (++ticks >= WARM_CHECK_TICKS) {
                    ticks = 0
                    setWarm(wantsWarm(widgetId))
                }
                return false
            }

            override fun getEventClass(): Class<TickEvent.End> = TickEvent.End::class.java
        }.register()
    }

    /**
     * Any exception while checking reads as not wanted, which releases a held connection.
     */
    private fun wantsWarm(widgetId: String): Boolean = runCatching {
        PausePlatform.player() != null && !LobbyScene.showing() && PauseWidgetRegistry.isAdded(widgetId) && supported()
    }.getOrDefault(false)

    private var warm = false

    private var ticks = 0

    private fun setWarm(wanted: Boolean) {
        // Only changes call acquire or release, so every acquire is matched by a single release.
        if (wanted == warm) return
        warm = wanted
        if (wanted) acquire() else release()
    }

    /**
     * Hold the connection open; pairs with [release].
     */
    fun acquire() = runCatching { MediaService.acquire() }.getOrDefault(Unit)

    fun release() = runCatching { MediaService.release() }.getOrDefault(Unit)

    /** The field-shaped now-playing snapshot, or null when nothing is reporting. */
    fun read(): PauseMediaTrack? = runCatching {
        // Read is inlined, so this return leaves read() with null when no track is reported.
        val track = MediaService.current ?: return null
        PauseMediaTrack(
            title = track.title,
            artist = track.artist,
            player = track.player,
            playing = track.playing,
            positionMs = track.positionMs,
            lengthMs = track.lengthMs,
            sampledAtMs = track.sampledAtMs,
            canPrevious = track.canPrevious,
            canNext = track.canNext,
            canToggle = track.canToggle,
            art = MediaService.art,
            artAccent = MediaService.artAccent,
            artAverage = MediaService.artAverage,
        )
    }.getOrNull()

    fun previous() = send(MediaCommand.Previous)

    fun toggle() = send(MediaCommand.Toggle)

    fun next() = send(MediaCommand.Next)

    private fun send(command: MediaCommand) {
        // Failures are swallowed, so a command to an absent service does nothing.
        runCatching { MediaService.send(command) }
    }
}
