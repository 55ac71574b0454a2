/*
 * Loads a skin preview into SkinLibrary.bitmaps under a key. It tries the cached bitmap first and
 * downloads and decodes only on a miss. Success clears the key's failure entry and bumps
 * bitmapVersion. Failure stores a retry deadline 60 seconds ahead, and the coroutine then waits
 * out that cooldown before bumping the version again.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap

internal suspend fun CoroutineScope.loadBitmapPreview(key: String, skin: PlayerSkinInfo) {
    runCatching {
        val src = withContext(Dispatchers.IO) { readCachedBitmap(skin) } ?: run {
            val fresh = SkinLibrary.download(skin.url).getOrThrow()
            withContext(Dispatchers.IO) { decodeAndCacheBitmap(fresh, skin) }
        }
        SkinLibrary.bitmaps[key] = PolyBitmap.fromAwt(SkinLibrary.previewImage(src)).asComposeImageBitmap()
        SkinLibrary.failed -= key
        SkinLibrary.bitmapVersion++
    }.onFailure { error ->
        if (error is CancellationException) currentCoroutineContext().ensureActive()
        SkinLibrary.failed[key] = System.currentTimeMillis() + 60_000L
        SkinLibrary.LOGGER.debug("Could not load the preview for skin {}", skin.id, error)
    }.also { SkinLibrary.loading -= key }
    // Once the failure cooldown has passed, bump the version so the preview gets requested again.
    if (SkinLibrary.failed.containsKey(key)) {
        delay(60_000L)
        SkinLibrary.bitmapVersion++
    }
}
