package org.melmevik.polyplus.client.cosmetics.outfits

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import org.melmevik.polyplus.client.cosmetics.assets.RemoteTextures

/**
 * Loads one skin's texture from the local png cache (or downloads it first),
 * then registers it with the client so it can be rendered. Texture failures
 * are retried after a backoff.
 */
@Suppress("TooGenericExceptionCaught")
private suspend fun loadTexture(hash: String, url: String) {
    // runCatching also catches CancellationException, so the failure handler re-checks the
    // coroutine and rethrows if it was cancelled.
    runCatching {
        val file = File(SkinLibrary.cacheDir, "textures/$hash.png")
        // An existing png is registered as is; only a missing one is rebuilt from the cached image
        // or a fresh download.
        if (!file.isFile) {
            val image = withContext(Dispatchers.IO) { SkinLibrary.loadCachedImage(hash) }
                ?: SkinLibrary.download(url).getOrThrow().let { fresh ->
                    withContext(Dispatchers.IO) { SkinLibrary.decodeImage(fresh, hash) }
                }
            withContext(Dispatchers.IO) { SkinLibrary.writeTextureFile(file, image) }
        }
        RemoteTextures.register(SkinLibrary.texturePath(hash), file.toPath(), true)
        SkinLibrary.textures[hash] = SkinLibrary.textureLocation(hash)
        SkinLibrary.textureFailed.remove(hash)
        SkinLibrary.textureLoading.remove(hash)
        SkinLibrary.textureVersion++
    }.onFailure { cause ->
        if (cause is CancellationException) currentCoroutineContext().ensureActive()
        // Holds the time, one minute ahead, when this texture's backoff ends.
        SkinLibrary.textureFailed[hash] = System.currentTimeMillis() + 60_000L
        SkinLibrary.LOGGER.debug("Could not load the texture for skin {}", hash, cause)
        SkinLibrary.textureLoading.remove(hash)
    }
    // A successful load removed the failure entry, so only failed loads wait out the backoff.
    if (!SkinLibrary.textureFailed.containsKey(hash)) return
    // Bump the version once the backoff has passed so the texture is asked for again.
    delay(60_000L)
    SkinLibrary.textureVersion++
}
