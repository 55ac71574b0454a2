/*
 * Loads one skin texture by hash. It reuses the PNG on disk, or else tries readCachedTexture and
 * then a download and decode, writes the file and registers it with RemoteTextures. On failure the
 * hash gets a retry deadline and the in-flight mark is cleared.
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

internal suspend fun SkinLibrary.loadTexture(hash: String, url: String) {
    try {
        val file = File(cacheDir, "textures/$hash.png")
        // File reads, decoding and writing run on Dispatchers.IO; getOrThrow turns a failed
        // download into an exception caught below.
        if (!file.isFile) {
            var image = withContext(Dispatchers.IO) { readCachedTexture(hash) }
            if (image == null) {
                val blob = download(url).getOrThrow()
                image = withContext(Dispatchers.IO) { decodeTexture(blob, hash) }
            }
            withContext(Dispatchers.IO) { writeTexture(file, image) }
        }
        // Registration only happens once the file exists on disk.
        RemoteTextures.register(texturePath(hash), file.toPath(), true)
        textures[hash] = textureLocation(hash)
        textureFailed.remove(hash)
        textureLoading.remove(hash)
        textureVersion++
    } catch (exception: CancellationException) {
        // Only propagate when this coroutine itself was cancelled; otherwise treat it as a load failure
        currentCoroutineContext().ensureActive()
        // This stores a deadline one minute ahead in epoch milliseconds, not the time of failure.
        textureFailed[hash] = System.currentTimeMillis() + 60000L
        LOGGER.debug("Could not load the texture for skin {}", hash, exception)
        textureLoading.remove(hash)
    } catch (throwable: Throwable) {
        textureFailed[hash] = System.currentTimeMillis() + 60000L
        LOGGER.debug("Could not load the texture for skin {}", hash, throwable)
        textureLoading.remove(hash)
    }
    // After the retry window passes, bump the version so the texture is requested again
    if (textureFailed.containsKey(hash)) {
        delay(60000L)
        textureVersion++
    }
}
