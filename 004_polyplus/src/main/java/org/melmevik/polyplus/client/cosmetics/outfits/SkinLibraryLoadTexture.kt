/*
 * Caches a skin texture as a PNG, downloading and decoding it on a miss, then registers it and
 * updates SkinLibrary's shared maps. Failures block the hash for sixty seconds, and textureVersion
 * is bumped on success and when a block ends.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.melmevik.polyplus.client.cosmetics.assets.RemoteTextures

internal suspend fun loadTexture(hash: String, url: String) {
    try {
        val file = File(SkinLibrary.cacheDir, "textures/$hash.png")
        if (!file.isFile) {
            // readImage is tried first, and only a null result triggers the download, whose
            // failure getOrThrow sends to the catch path.
            val image = withContext(Dispatchers.IO) { readImage(hash) }
                ?: run {
                    val fresh = SkinLibrary.download(url).getOrThrow()
                    withContext(Dispatchers.IO) { decodeImage(fresh, hash) }
                }
            withContext(Dispatchers.IO) { saveImage(file, image) }
        }
        RemoteTextures.register(SkinLibrary.texturePath(hash), file.toPath(), true)
        SkinLibrary.textures[hash] = SkinLibrary.textureLocation(hash)
        SkinLibrary.textureFailed.remove(hash)
        SkinLibrary.textureLoading.remove(hash)
        SkinLibrary.textureVersion++
    } catch (t: Throwable) {
        if (t is CancellationException) {
            // Rethrows only if this coroutine itself was cancelled, so a CancellationException
            // from elsewhere counts as an ordinary failure.
            currentCoroutineContext().ensureActive()
        }
        // Block retries for a minute
        SkinLibrary.textureFailed[hash] = System.currentTimeMillis() + 60_000L
        SkinLibrary.LOGGER.debug("Could not load the texture for skin {}", hash, t)
        SkinLibrary.textureLoading.remove(hash)
    }
    // Only the catch path leaves the hash here, since success removes it.
    if (hash in SkinLibrary.textureFailed) {
        // Once the block runs out, bump the version so the skin gets retried
        delay(60_000L)
        SkinLibrary.textureVersion++
    }
}
