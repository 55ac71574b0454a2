package org.melmevik.polyplus.client.ping

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHeads
import org.melmevik.polyplus.client.gui.lobbysocial.seedOf

/**
 * How players' heads look on the ping wheel, reusing the heads OneConfig's [PlayerHeads]
 * provides. The head is flattened from the loaded [ImageBitmap] into a plain ARGB array;
 * this caches that flattening so it costs one `readPixels` the first time a player shows up.
 */
object PingFaces {
    /** Side length of the sampled face grid, in pixels. */
    const val SIDE = 8
    private const val CACHE_LIMIT = 64

    /** The mapped bitmap plus its sampled pixels, kept together so a new bitmap for the
     * same player is spotted and re-read instead of reusing a stale face. */
    private class Sampled(val source: ImageBitmap, val pixels: IntArray)

    private val sampled = HashMap<String, Sampled>()

    /** The face for [player], or null until the head source has one. */
    fun bitmap(player: String): ImageBitmap? = PlayerHeads.face(seedOf(player))

    /** The face flattened to ARGB, sampled at the centre of each grid cell, or null
     *  until the head loads or if it cannot be read. */
    fun pixels(player: String): IntArray? {
        val face = bitmap(player) ?: return null
        /**
         * Compared by identity, so any new bitmap object is re-sampled.
         */
        sampled[player]?.takeIf { it.source === face }?.let { return it.pixels }
        val w = face.width
        val h = face.height
        /**
         * A zero-sized bitmap has no pixel to sample, so it is treated like an unloaded face.
         */
        if (w <= 0 || h <= 0) return null
        // A read failure just means no face this time; nothing is cached, so the next call retries.
        val native = try {
            IntArray(w * h).also { face.readPixels(it, 0, 0, w, h, 0, w) }
        } catch (_: Throwable) {
            return null
        }
        val pixels = IntArray(SIDE * SIDE) { i ->
            val col = i % SIDE
            val row = i / SIDE
            // The pixel at the cell's centre, in full-resolution bitmap coordinates.
            val sx = ((col * 2 + 1) * w) / (SIDE * 2)
            val sy = ((row * 2 + 1) * h) / (SIDE * 2)
            native[sy * w + sx]
        }
        /**
         * At 64 cached players the whole map is dropped rather than evicting one; dropped faces
         * are re-read on their next call.
         */
        if (sampled.size >= CACHE_LIMIT) sampled.clear()
        sampled[player] = Sampled(face, pixels)
        return pixels
    }

    /** The colour a player gets while their face is not available: a muted, mid-bright hue
     *  derived from the player's seed hash, so the same player always gets the same colour. */
    fun placeholder(player: String): Int =
        Color.hsv((seedOf(player).hashCode().mod(360)).toFloat(), saturation = 0.45f, value = 0.55f).toArgb()
}
