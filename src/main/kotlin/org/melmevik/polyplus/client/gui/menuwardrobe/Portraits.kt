/*
 * Produces cropped portrait bitmaps of player previews and cosmetic sprites and keeps them in two
 * LruCache instances: one keyed by string, one by cosmetic id. capture polls the preview renderer,
 * and sprite decodes a cosmetic's primary texture file. Both pass the image through crop, which
 * trims near-transparent borders, and both cache only non-null results.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.delay
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewRenderer
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource

internal object Portraits {
    fun cached(key: String): Portrait? = cache[key]

    fun cachedSprite(id: Int): Portrait? = sprites[id]

    /**
     * The renderer is retained under the key for the whole polling loop, and the finally block
     * releases it on success, exhaustion or coroutine cancellation.
     */
    suspend fun capture(key: String, source: PlayerPreviewSource, framing: Framing): Portrait? {
        PlayerPreviewRenderer.retain(key)
        try {
            // Up to 60 attempts 20 ms apart, so at least about 1.2 s before giving up. Frames from
            // attempts 0–3 are discarded even when present, and a null render or fully transparent
            // crop just moves on to the next attempt.
            repeat(60) { attempt ->
                PlayerPreviewRenderer.capture(
                    source, framing.yaw, 0f, 384, 384,
                    framing.scale, framing.anchor, key,
                )?.takeIf { attempt >= 4 }?.let { crop(it) }?.let {
                    cache[key] = it
                    return it
                }
                delay(20)
            }
            return null
        } finally {
            PlayerPreviewRenderer.release(key)
        }
    }

    /**
     * Returns null when there is no texture file, decoding fails or the image is fully
     * transparent. Such misses are not cached, so the next call tries again.
     */
    fun sprite(id: Int): Portrait? {
        cachedSprite(id)?.let { return it }
        val file = CosmeticAssetCache.primaryTextureFile(id) ?: return null
        val bitmap = PolyBitmap.decode(file.readBytes())?.asComposeImageBitmap() ?: return null
        return crop(bitmap)?.also { sprites[id] = it }
    }

    // Trims fully transparent borders and returns the remaining region as a new bitmap.
    private fun crop(image: ImageBitmap): Portrait? {
        val width = image.width
        val height = image.height
        val pixels = IntArray(width * height)
        image.readPixels(buffer = pixels, startX = 0, startY = 0, width = width, height = height, bufferOffset = 0, stride = width)
        // floor is 10.2, so a pixel counts as visible only when its alpha is at least 11.
        val floor = 255f * 0.04f
        var left = width
        var top = height
        var right = -1
        var bottom = -1
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (pixels[(y * width) + x] ushr 24 > floor) {
                    if (x < left) left = x
                    if (x > right) right = x
                    if (y < top) top = y
                    if (y > bottom) bottom = y
                }
            }
        }
        // If no pixel passed the floor, right is still -1 and left is still width, so the image is
        // treated as empty.
        if (right < left) return null
        // Bounds are inclusive, so visible pixels from x = 10 to x = 19 give a width of 10.
        val cropWidth = (right - left) + 1
        val cropHeight = (bottom - top) + 1
        val channels = ByteArray(cropWidth * cropHeight * 4)
        for (y in 0 until cropHeight) {
            for (x in 0 until cropWidth) {
                val value = pixels[((top + y) * width) + left + x]
                val index = ((y * cropWidth) + x) * 4
                // Unpacks each ARGB int into red, green, blue and alpha bytes, in that order.
                channels[index] = (value ushr 16).toByte()
                channels[index + 1] = (value ushr 8).toByte()
                channels[index + 2] = value.toByte()
                channels[index + 3] = (value ushr 24).toByte()
            }
        }
        return Portrait(
            image = PolyBitmap(cropWidth, cropHeight, channels).asComposeImageBitmap(),
            offset = IntOffset.Zero,
            size = IntSize(cropWidth, cropHeight),
        )
    }

    private val cache = LruCache<String, Portrait>(48)
    private val sprites = LruCache<Int, Portrait>(48)
}
