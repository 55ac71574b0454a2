/*
 * Downloads animated previews over HTTP on the IO dispatcher, decodes them with AnimatedWebp into
 * a strip and frame delays, and packs the result into a sheet. The sheets are kept in a small
 * cache ordered by use. Concurrent callers for one URL await the same Deferred in pending, which
 * removes itself when it completes. A failed load sets a time in retryAt, and get returns null
 * until that time passes; a successful load clears it.
 */
package org.melmevik.polyplus.client.gui

import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Downloads animated WebP previews, decodes them into frame sheets and keeps the
 * [MAX_PREVIEWS] most recently used ones in memory. A URL that failed to load is not
 * requested again for [RETRY_DELAY_MS].
 */
object AnimatedPreviewCache {

    private val LOGGER = LogManager.getLogger()

    private const val MAX_PREVIEWS = 3

    private const val MAX_BYTES = 16 * 1024 * 1024
    private const val MAX_FRAME_HEIGHT = 200
    private const val RETRY_DELAY_MS = 60_000L

    /**
     * The true flag orders entries by access, so reads through cached and get also refresh
     * recency. Adding a fourth entry evicts the least recently used one.
     */
    private val cache: MutableMap<String, AnimatedPreview> = Collections.synchronizedMap(
        object : LinkedHashMap<String, AnimatedPreview>(8, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, AnimatedPreview>): Boolean =
                size > MAX_PREVIEWS
        },
    )
    private val pending = ConcurrentHashMap<String, kotlinx.coroutines.Deferred<AnimatedPreview?>>()
    private val retryAt = ConcurrentHashMap<String, Long>()

    /** The decoded animation for [url], if it has finished loading. */
    fun cached(url: String): AnimatedPreview? = cache[url]

    suspend fun get(url: String): AnimatedPreview? {
        cache[url]?.let { return it }
        // A URL with no recorded failure counts as 0, so it is never blocked.
        if ((retryAt[url] ?: 0L) > System.currentTimeMillis()) return null
        // Only the first caller starts a load; later callers await its Deferred.
        return pending.computeIfAbsent(url) {
            PolyPlusClient.SCOPE.async(Dispatchers.IO) {
                load(url)
            }.also { job -> job.invokeOnCompletion { pending.remove(url, job) } }
        }.await()
    }

    internal suspend fun load(url: String): AnimatedPreview? {
        val loaded = runCatching {
            val bytes = PolyPlusClient.HTTP.get(url).body<ByteArray>()
            require(bytes.size <= MAX_BYTES) { "preview exceeds ${MAX_BYTES / (1024 * 1024)} MiB" }
            val (strip, delays) = AnimatedWebp.decode(bytes, MAX_FRAME_HEIGHT) ?: error("not a WebP image")
            packSheet(strip, delays)
        }.getOrElse { error ->
            // Cancellation is rethrown; any other failure blocks the URL for RETRY_DELAY_MS.
            if (error is CancellationException) currentCoroutineContext().ensureActive()
            retryAt[url] = System.currentTimeMillis() + RETRY_DELAY_MS
            LOGGER.warn("Failed to load animated preview {}", url, error)
            null
        }
        // Only successful loads are cached; a failure leaves the cache unchanged.
        loaded?.let {
            cache[url] = it
            retryAt.remove(url)
        }
        return loaded
    }

}
