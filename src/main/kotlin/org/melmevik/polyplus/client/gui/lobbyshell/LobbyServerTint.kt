package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.graphics.Color

import org.melmevik.compose.render.PolyBitmap

/**
 * Pulls one colour out of a server's icon in a single CPU pass over the decoded pixels, caching
 * the result per image.
 */
object LobbyServerTint {
    private const val CACHE_LIMIT = 256

    // A channel shifted right by five keeps its top three bits: eight steps per channel, so
    // 512 buckets in all.
    private const val CHANNEL_SHIFT = 5
    private const val BUCKET_BITS = 3

    /** Added to every pixel's saturation so grey pixels still carry some weight. */
    private const val SATURATION_FLOOR = 0.15f

    /**
     * A winning colour whose brightest channel is below this is scaled up to it, keeping the hue.
     */
    private const val MIN_BRIGHTNESS = 0.45f

    // Access-ordered, so the least recently used icon is evicted first.
    private val cache = object : LinkedHashMap<Int, Color>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Color>) = size > CACHE_LIMIT
    }

    /** The dominant colour of [bytes], or null when there is none. Misses are cached as well. */
    fun of(bytes: ByteArray): Color? {
        // Different icons with equal content hashes share one cache entry.
        val key = bytes.contentHashCode()
        // Color.Unspecified marks a cached miss, so a failed decode is never retried and still
        // returns null.
        synchronized(cache) { cache[key] }?.let { return it.takeUnless { c -> c == Color.Unspecified } }
        // Any decode or sampling exception counts as a miss.
        val computed = runCatching { dominant(bytes) }.getOrNull()
        synchronized(cache) { cache[key] = computed ?: Color.Unspecified }
        return computed
    }

    private fun dominant(bytes: ByteArray): Color? {
        val bitmap = PolyBitmap.decode(bytes) ?: return null
        val pixels = bitmap.pixels
        // Weight = alpha x (saturation + floor).
        val buckets = 1 shl (BUCKET_BITS * 3)
        val weight = FloatArray(buckets)
        val rSum = FloatArray(buckets)
        val gSum = FloatArray(buckets)
        val bSum = FloatArray(buckets)

        // Stepping four bytes as RGBA; the upper bound skips a trailing partial pixel.
        for (i in 0 until pixels.size - 3 step 4) {
            val r = pixels[i].toInt() and 0xFF
            val g = pixels[i + 1].toInt() and 0xFF
            val b = pixels[i + 2].toInt() and 0xFF
            val a = pixels[i + 3].toInt() and 0xFF
            if (a == 0) continue
            val hi = maxOf(r, g, b)
            val lo = minOf(r, g, b)
            val sat = if (hi == 0) 0f else (hi - lo).toFloat() / hi
            // An opaque grey pixel weighs 0.15, and an opaque pure red weighs 1.15.
            val w = (a / 255f) * (SATURATION_FLOOR + sat)
            // For r=200, g=100, b=40 this gives 6, 3 and 1, so the bucket is 6*64 + 3*8 + 1 = 409.
            val bucket = ((r shr CHANNEL_SHIFT) shl (BUCKET_BITS * 2)) or
                ((g shr CHANNEL_SHIFT) shl BUCKET_BITS) or (b shr CHANNEL_SHIFT)
            weight[bucket] += w
            rSum[bucket] += r * w
            gSum[bucket] += g * w
            bSum[bucket] += b * w
        }

        val best = weight.indices.maxByOrNull { weight[it] } ?: return null
        // A fully transparent image leaves every weight at zero, which yields no colour.
        if (weight[best] <= 0f) return null
        var r = rSum[best] / weight[best] / 255f
        var g = gSum[best] / weight[best] / 255f
        var b = bSum[best] / weight[best] / 255f

        val peak = maxOf(r, g, b)
        // The 0.001 floor keeps near-black from blowing up; a peak of 0.3 gets a lift of 1.5.
        if (peak in 0.001f..MIN_BRIGHTNESS) {
            val lift = MIN_BRIGHTNESS / peak
            r = (r * lift).coerceAtMost(1f)
            g = (g * lift).coerceAtMost(1f)
            b = (b * lift).coerceAtMost(1f)
        }
        return Color(r, g, b)
    }
}
