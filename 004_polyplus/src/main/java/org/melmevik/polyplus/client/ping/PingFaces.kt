package org.melmevik.polyplus.client.ping

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import org.melmevik.compose.minecraft.mc.McPlayerFaces
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.polyplus.client.gui.lobbysocial.seedOf

/**
 * Player faces for pings, sampled down to [SIDE]x[SIDE] ARGB pixels and
 * cached per player together with the source bitmap they came from.
 */
object PingFaces {
    const val SIDE = 8

    private class Sampled(val source: PolyBitmap, val pixels: IntArray)

    private val sampled = HashMap<String, Sampled>()

    private const val CACHE_LIMIT = 64

    /**
     * The player's [SIDE]x[SIDE] face as ARGB pixels, or null while no face
     * is available. Each pixel is taken from the centre of its cell in the
     * source bitmap, (2s+1)/16 of the way across.
     */
    fun pixels(player: String): IntArray? {
        val face = McPlayerFaces.face(seedOf(player)) ?: return null
        val cached = sampled[player]
        // This is an identity check, so a new bitmap for the same player forces a resample.
        if (cached != null && cached.source === face) return cached.pixels
        val w = face.width
        val h = face.height
        // An empty bitmap yields null, the same as when no face is loaded.
        if (w <= 0 || h <= 0) return null
        val px = face.pixels
        val result = IntArray(SIDE * SIDE)
        for (i in 0 until SIDE * SIDE) {
            // With w = 64, column 0 samples x = 1*64/16 = 4 and column 7 samples x = 15*64/16 =
            // 60.
            val sx = ((i % SIDE) * 2 + 1) * w / (2 * SIDE)
            val sy = ((i / SIDE) * 2 + 1) * h / (2 * SIDE)
            // Each pixel takes four bytes, and each row is w pixels long.
            val o = (sy * w + sx) * 4
            // R,G,B,A bytes -> ARGB int.
            result[i] = ((px[o + 3].toInt() and 0xFF) shl 24) or
                ((px[o].toInt() and 0xFF) shl 16) or
                ((px[o + 1].toInt() and 0xFF) shl 8) or
                (px[o + 2].toInt() and 0xFF)
        }
        // Clearing everything at the limit keeps the cache at 64 entries or fewer.
        if (sampled.size >= CACHE_LIMIT) sampled.clear()
        sampled[player] = Sampled(face, result)
        return result
    }

    /**
     * A stable fallback colour whose hue is derived from the player's seed.
     */
    fun placeholder(player: String): Int {
        val hash = seedOf(player).hashCode()
        // hashCode may be negative and % keeps the sign, so -10 becomes 350 and the hue lands in
        // 0..359.
        val hue = ((hash % 360) + 360) % 360
        val argb = Color.hsv(hue.toFloat(), 0.45f, 0.55f).toArgb()
        return argb
    }
}
