/*
 * Fetches images over HTTP on the IO dispatcher, decodes them into Compose bitmaps and keeps them
 * in a process-wide map keyed by URL. A failed URL is blocked until its retry time passes, and a
 * later success clears that block. [cached] only reads the map, while [get] may start a load.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.ui.graphics.ImageBitmap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.apache.logging.log4j.LogManager
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.polyplus.client.PolyPlusClient
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * A small process-wide cache for remote images fetched over HTTP. A failed load is not retried
 * for a minute.
 */
object RemoteImageCache {
    private val LOGGER = LogManager.getLogger()
    private const val MAX_BYTES = 2 * 1024 * 1024

    private val cache: MutableMap<String, ImageBitmap> = lruImageCache()
    private val retryAt = ConcurrentHashMap<String, Long>()

    fun cached(url: String): ImageBitmap? = cache[url]

    suspend fun get(url: String): ImageBitmap? {
        cache[url]?.let { return it }
        // A failed URL returns null without a request until its deadline passes; an absent entry
        // counts as 0 and never blocks.
        if ((retryAt[url] ?: 0L) > System.currentTimeMillis()) return null
        return withContext(Dispatchers.IO) {
            runCatching {
                val bytes = PolyPlusClient.HTTP.get(url).body<ByteArray>()
                // Oversized bodies fail here and are handled like any other load error.
                require(bytes.size <= MAX_BYTES) { "image exceeds 2 MiB" }
                PolyBitmap.decode(bytes)!!.asComposeImageBitmap()
            }.onFailure { error ->
                if (error is CancellationException) currentCoroutineContext().ensureActive()
                // A cancelled coroutine rethrows from ensureActive above and skips this block; any
                // other failure blocks the URL for 60 seconds.
                retryAt[url] = System.currentTimeMillis() + 60_000L
                LOGGER.warn("Failed to load remote image {}", url, error)
            }.getOrNull()?.also {
                cache[url] = it
                retryAt.remove(url)
            }
        }
    }
}
