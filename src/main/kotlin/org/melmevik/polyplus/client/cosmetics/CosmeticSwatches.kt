package org.melmevik.polyplus.client.cosmetics

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import java.awt.image.BufferedImage
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/**
 * Derives a "face" swatch for each cosmetic card from its downloaded texture. The textures are
 * fetched by [CosmeticAssetCache]; this object only extracts and shapes them. Results are cached,
 * so the work happens once per texture; a texture that isn't ready yet just yields null and is
 * retried later.
 */
public object CosmeticSwatches {

    /** @return the art for [id], or null while it is still being built (the build starts on the first request). */
    public fun get(id: Int): SwatchArt? {
        art[id]?.let { return it }
        // add is atomic, so only one load runs per id until retryLater removes it.
        if (requested.add(id)) load(id)
        return null
    }

    private fun load(id: Int) {
        PolyPlusClient.SCOPE.launch {
            try {
                CosmeticAssetCache.ensureCosmeticLoaded(id)
                val built = withContext(Dispatchers.IO) { build(id) }

                if (built == null) {
                    // Texture not there yet — schedule a retry so a later read tries again
                    // instead of getting stuck blank forever.
                    retryLater(id)
                } else {
                    art[id] = built; version++
                }
            } catch (e: Throwable) {
                // A cancelled coroutine rethrows here; any other CancellationException counts as a
                // failed build and is retried.
                if (e is CancellationException) currentCoroutineContext().ensureActive()
                retryLater(id); LOGGER.debug("Could not build a swatch for cosmetic {}", id, e)
            }
        }
    }

    /** Forget a finished request after a beat and invalidate, so the next read can spot new art. */
    private fun retryLater(id: Int) {
        PolyPlusClient.SCOPE.launch {
            delay(RETRY_MS)

            // Removing the id lets the next get() start a fresh load, and bumping version makes
            // observers read again.
            requested.remove(id); version++
        }
    }

    /** @return the swatch art for [id], or null if its texture is missing or not decodable yet. */
    private fun build(id: Int): SwatchArt? {
        val definition = CosmeticCatalog.getCosmeticDefinition(id) ?: return null
        val file = CosmeticAssetCache.primaryTextureFile(id) ?: return null
        val image = ImageIO.read(file) ?: return null

        return if (definition.type == CosmeticType.Cape) capeFront(image)?.let { SwatchArt.Picture(PolyBitmap.fromAwt(it).asComposeImageBitmap()) }
        else dominantColors(image).takeIf { it.isNotEmpty() }?.let(SwatchArt::Stripes)
    }

    /**
     * @return the cape's front-facing panel, or null if the texture is too small / doesn't hold the
     * front region.
     */
    private fun capeFront(image: BufferedImage): BufferedImage? {
        // Textures at least 64 wide use the 64-unit layout and narrower ones the 22-unit one. A
        // 128-wide texture gives s=2, a 20x32 panel at (2,2). A 22-wide one gives a 10x16 panel at
        // (1,1).
        val s = if (image.width >= CAPE_TEXTURE_WIDTH) image.width / CAPE_TEXTURE_WIDTH.toFloat() else image.width / LEGACY_CAPE_TEXTURE_WIDTH.toFloat()
        val fx = (1 * s).toInt()
        val fy = (1 * s).toInt()
        val fw = (10 * s).toInt()
        val fh = (16 * s).toInt()

        // getSubimage throws when the region leaves the image, so undersized textures return null
        // and are retried later.
        if (fw <= 0 || fh <= 0 || fx + fw > image.width || fy + fh > image.height) return null
        return image.getSubimage(fx, fy, fw, fh)
    }

    /**
     * Up to [MAX_STRIPES] dominant colours by how much of the texture wears them, most common first.
     * Colours covering less than [MIN_STRIPE_SHARE] of the visible texels are left out.
     */
    private fun dominantColors(image: BufferedImage): List<Color> {
        val counts = HashMap<Int, Int>()
        var total = 0

        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                val argb = image.getRGB(x, y)
                if ((argb ushr 24) < 128) continue // mostly transparent texels carry no colour

                // Masks each channel to its top four bits and sets the bucket midpoint, so
                // near-identical shades share a key and alpha is dropped: 0xFF3A7C91 becomes
                // 0x00387888.
                total++; counts[argb and 0x00F0F0F0 or 0x00080808] = (counts[argb and 0x00F0F0F0 or 0x00080808] ?: 0) + 1
            }
        }

        // A fully transparent texture yields no stripes, so build returns null and is retried.
        if (total == 0) return emptyList()

        // Example: a fully opaque 64x32 texture has 2048 texels, so a bucket needs at least 164
        // (8%) to make a stripe. Alpha is restored to opaque.
        return counts.entries.sortedByDescending { it.value }.filter { it.value >= total * MIN_STRIPE_SHARE }.take(MAX_STRIPES).map { Color(0xFF000000.toInt() or it.key) }
    }

    internal val LOGGER: Logger = LogManager.getLogger("polyplus/swatches")

    /** Texture widths of the current and legacy cape layouts; one texture unit is the image width divided by these. */
    private const val CAPE_TEXTURE_WIDTH = 64

    private const val LEGACY_CAPE_TEXTURE_WIDTH = 22

    /** Most stripes a swatch shows, however many colours its texture carries. */
    private const val MAX_STRIPES = 3
    private const val MIN_STRIPE_SHARE = 0.08

    /** How long a missing or failed swatch waits before it is tried again. */
    private const val RETRY_MS = 60_000L

    internal val art = ConcurrentHashMap<Int, SwatchArt>()
    private val requested: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet()

    /** Bumped when a swatch becomes available or a request is reset, so readers observing this invalidate. */
    public var version: Int by mutableIntStateOf(0); private set
}
