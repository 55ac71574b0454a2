/*
 * Wraps the platform media service in a singleton that passes info and commands straight through.
 * Every call runs through safely, which sets a shared failed flag on the first throw. Album art is
 * decoded on one background worker. The decoding and decoded fields track, by array identity,
 * which art is in flight and which result is cached. pause returns a Paused token that resume
 * checks before toggling back.
 */
package org.melmevik.polyplus.client.media

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.mediasession.ArtColors
import org.melmevik.mediasession.MediaCommand
import org.melmevik.mediasession.MediaInfo
import org.melmevik.mediasession.MediaService
import org.slf4j.LoggerFactory

/**
 * Fails soft: after the first error, every call returns its fallback.
 */
object SystemMedia {
    private val logger = LoggerFactory.getLogger("polyplus/media")

    /**
     * A single thread runs decodes one at a time in the order they were queued. It is a daemon, so
     * it never keeps the JVM alive.
     */
    private val decoder: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "PolyPlus Media Art").apply { isDaemon = true }
        }
    }

    /**
     * Only safely writes this, and only to true, so one failure disables every later call.
     */
    @Volatile
    private var failed = false

    fun supported(): Boolean = safely(false) { MediaService.isSupported() }

    fun acquire() {
        safely(Unit) { MediaService.acquire() }
    }

    fun release() {
        safely(Unit) { MediaService.release() }
    }

    fun current(): MediaInfo? = safely(null) { MediaService.getCurrent() }

    fun playing(): Boolean = current()?.playing == true

    /**
     * Holds the array whose decode was last queued, so repeated art calls for the same array queue
     * it only once.
     */
    @Volatile
    private var decoding: ByteArray? = null

    /**
     * Returns the decoded art for the current image, or null while it is still being decoded
     * in the background.
     */
    fun art(): Art? {
        val generation = safely(null) { MediaService.getArt() } ?: return null

        // Cached by array identity.
        decoded?.let { if (it.source === generation) return it.art }
        if (decoding !== generation) {
            decoding = generation
            safely(Unit) { decoder.execute { decode(generation) } }
        }
        return null
    }

    fun previous() = send(MediaCommand.Previous)

    fun toggle() = send(MediaCommand.Toggle)

    fun next() = send(MediaCommand.Next)

    fun pause(): Paused? {
        val before = current() ?: return null
        // Returns null when nothing is playing or the player can't toggle, so there is nothing to
        // resume later.
        if (!before.playing || !before.canToggle) return null

        send(MediaCommand.Toggle)
        return Paused(before.player, System.currentTimeMillis())
    }

    /**
     * Resumes only the same player, and not if it has been playing again since the pause.
     */
    fun resume(paused: Paused): Boolean {
        val before = current() ?: return false
        if (before.player != paused.player || !before.canToggle) return false
        // Example: paused at atMs 1000. If the player is playing and sampledAtMs is 1500, the user
        // restarted it, so nothing happens. A sample taken at 900 is older than the pause and is
        // ignored.
        if (before.playing && before.sampledAtMs >= paused.atMs) return false

        send(MediaCommand.Toggle)
        return true
    }

    class Paused(val player: String, val atMs: Long)

    class Art(
        val bitmap: PolyBitmap,
        val accent: Int,
        val average: Int?,
    )

    /**
     * A null art records a failed decode, so the same array is not retried.
     */
    private class DecodedArt(val source: ByteArray, val art: Art?)

    @Volatile
    private var decoded: DecodedArt? = null

    private fun send(command: MediaCommand) = safely(Unit) { MediaService.send(command) }

    private fun decode(generation: ByteArray) {
        val analyzed = try {
            PolyBitmap.decode(generation)?.let { bitmap ->
                Art(
                    bitmap,
                    ArtColors.vividColor(bitmap.pixels, bitmap.width, bitmap.height),
                    ArtColors.averageColor(bitmap.pixels),
                )
            }
        } catch (_: Throwable) {
            // A failed decode leaves the art empty.
            null
        }

        // Only cache the array still being asked about, so a slow decode of older art
        // doesn't replace the newer one.
        if (decoding === generation) {
            decoded = DecodedArt(generation, analyzed)
        }
    }

    /**
     * Catches every Throwable, Errors included. Once failed is set, block is never run again.
     */
    private inline fun <T> safely(fallback: T, block: () -> T): T {
        if (failed) return fallback
        return try {
            block()
        } catch (throwable: Throwable) {
            failed = true
            logger.warn("System media controls are unavailable", throwable)
            fallback
        }
    }
}
