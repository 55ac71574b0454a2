package org.melmevik.polyplus.client.gui

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/** Fetches and decodes cover images off the main thread and caches the ImageBitmaps (bounded LRU).
 *  Failed loads are retried only after a cooldown. */
object CoverImageCache {
    private val LOGGER: Logger = LogManager.getLogger()

    // Bounded cache of decoded images, keyed by asset id.
    private val cache: MutableMap<Int, ImageBitmap> = lruImageCache()

    // assetId -> earliest time (ms) at which a failed load may be retried, so a failure
    // doesn't re-run the fetch-and-decode on every call.
    private val retryAt = ConcurrentHashMap<Int, Long>()
    /**
     * 60_000 ms is one minute between retries of a failed asset.
     */
    private val retryCooldownMs = 60_000L

    /** Already-decoded image, or null if not loaded yet. */
    fun cached(assetId: Int): ImageBitmap? = cache[assetId]

    /** Store an already-decoded image; prefer [get] for fetches. */
    fun put(assetId: Int, image: ImageBitmap) {
        cache[assetId] = image
    }

    /** Fetch and decode, returning null on failure. */
    suspend fun get(assetId: Int): ImageBitmap? {
        // Cache hits return without switching to the IO dispatcher.
        cache[assetId]?.let { return it }
        // Still cooling down from a recent failure — don't hit the backend again yet.
        if (System.currentTimeMillis() < retryAt[assetId] ?: 0L) return null

        return withContext(Dispatchers.IO) {
            runCatching {
                val resp = PolyPlusClient.HTTP.get("${PolyPlusConfig.apiUrl}/asset/$assetId")
                // A null from decode throws through the !!, so an undecodable body counts as a
                // failure and starts the cooldown like a network error.
                PolyBitmap.decode(resp.body<ByteArray>())!!.asComposeImageBitmap()
            }.onFailure {
                // Don't swallow cancellation of this coroutine.
                if (it is CancellationException) currentCoroutineContext().ensureActive()
            }.onFailure {
                // Reached only if the handler above did not rethrow, so cancelling this coroutine
                // neither starts a cooldown nor logs an error.
                retryAt[assetId] = System.currentTimeMillis() + retryCooldownMs
                LOGGER.error("Failed to load cover asset {}", assetId, it)
            }.getOrNull()?.also {
                cache[assetId] = it
                // Success clears any leftover cooldown for this id.
                retryAt.remove(assetId)
            }
        }
    }
}
