/*
 * Connects the pause and lobby screens to MediaService and turns every failed call into a default:
 * false, null or nothing. On each tick end a handler checks whether the given widget is on the
 * surface now showing. It then turns a held acquire on or off through setWarm, so acquire and
 * release run only when that answer changes.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import org.melmevik.evergreenhud.client.utils.media.MediaCommand
import org.melmevik.evergreenhud.client.utils.media.MediaService
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.polyplus.client.gui.widgets.ShellWidgetRegistry
import org.melmevik.polyplus.client.gui.widgets.WidgetSurface
import org.melmevik.polyplus.client.lobby.LobbyScene

internal object PauseEvergreenMedia {
    private var warm = false
    internal var ticks = 0

    fun supported(): Boolean = runCatching { MediaService.isSupported() }.getOrDefault(false)

    fun keepWarmInWorld(widgetId: String) {
        eventHandler { _: TickEvent.End ->
            setWarm(wantsWarm(widgetId))
        }.register()
    }

    internal fun wantsWarm(widgetId: String): Boolean = runCatching {
        // The lobby surface takes precedence, and the pause surface counts only while there is a
        // player. Without media support nothing is wanted.
        supported() && if (LobbyScene.showing()) {
            ShellWidgetRegistry.contains(WidgetSurface.LOBBY, widgetId)
        } else if (PausePlatform.player() != null) {
            ShellWidgetRegistry.contains(WidgetSurface.PAUSE, widgetId)
        } else {
            false
        }
    }.getOrDefault(false)

    internal fun setWarm(wanted: Boolean) {
        // Identical requests are ignored, so a handler that fires every tick triggers acquire or
        // release just once per change.
        if (wanted == warm) return
        warm = wanted
        if (wanted) acquire() else release()
    }

    fun acquire(): Unit = runCatching { MediaService.acquire() }.getOrElse { }

    fun release(): Unit = runCatching { MediaService.release() }.getOrElse { }

    fun playing(): Boolean = runCatching { MediaService.current?.playing == true }.getOrDefault(false)

    fun read(): PauseMediaTrack? = runCatching {
        // This return exits read itself with null when no track is current.
        val info = MediaService.current ?: return null
        PauseMediaTrack(
            info.title,
            info.artist,
            info.player,
            info.playing,
            info.positionMs,
            info.lengthMs,
            info.sampledAtMs,
            info.canPrevious,
            info.canNext,
            info.canToggle,
            MediaService.art,
            MediaService.artAccent,
            MediaService.artAverage,
        )
    }.getOrNull()

    fun previous(): Unit = send(MediaCommand.Previous)
    fun toggle(): Unit = send(MediaCommand.Toggle)
    fun next(): Unit = send(MediaCommand.Next)

    private fun send(command: MediaCommand): Unit = runCatching { MediaService.send(command) }.getOrElse { }
}
