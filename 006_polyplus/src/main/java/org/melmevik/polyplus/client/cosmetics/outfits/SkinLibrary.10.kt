package org.melmevik.polyplus.client.cosmetics.outfits

import java.util.concurrent.CancellationException
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.loggableHost
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.prepareGet
import io.ktor.http.HttpStatusCode

object SkinLibrary {

    private val LOGGER = LogManager.getLogger("polyplus/skins")

    /** The PNG file signature, used to reject non-PNG uploads without decoding them. */
    private val PNG_SIGNATURE = byteArrayOf(
        0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
    )

    private fun forgetIfMissing(id: Int, error: Throwable) {
        // Only a 404 drops the skin; timeouts and other HTTP errors leave it listed.
        if ((error as? ClientRequestException)?.response?.status == HttpStatusCode.NotFound) {
            forget(id)
        }
    }

    private fun forget(id: Int) {
        skins = skins.filter { it.id != id }
        // Outfits are told only after the skin has left the list.
        OutfitLibrary.onSkinDeleted(id)
    }

    /** Downloads the image at [url] and checks that it is a valid skin. */
    internal suspend fun fetchSkin(url: String): Result<ByteArray> {
        val result = try {
            // Validation runs on the IO dispatcher because ImageIO decodes blocking. A rejected
            // image becomes a failed Result, just like a failed download.
            Result.success(download(url).getOrThrow().also { withContext(Dispatchers.IO) { validate(it) } })
        } catch (error: Throwable) {
            Result.failure(error)
        }
        // A cancellation caught above is only rethrown if this coroutine itself was cancelled.
        result.exceptionOrNull()?.let { if (it is CancellationException) currentCoroutineContext().ensureActive() }
        return result
    }

    /** Downloads the image at [url], turning any failure into an [OutfitException]. */
    private suspend fun download(url: String): Result<ByteArray> {
        val result = try {
            val response = try {
                Result.success(PolyPlusClient.HTTP.prepareGet(url) {
                    timeout { requestTimeoutMillis = Variables.TEXTURE_DOWNLOAD_TIMEOUT_MILLIS }
                }.execute { response -> response.readSkinBody() })
            } catch (error: Throwable) {
                Result.failure(error)
            }
            // Without this, a CancellationException from the request would be returned as an
            // ordinary download failure.
            response.exceptionOrNull()?.let { if (it is CancellationException) currentCoroutineContext().ensureActive() }
            Result.success(response.getOrElse {
                // An OutfitException keeps its own message. Any other error is replaced by a
                // generic one, so the caller always gets an OutfitException.
                throw it as? OutfitException ?: OutfitException("Couldn't download that image.")
            })
        } catch (error: Throwable) {
            Result.failure(error)
        }
        result.exceptionOrNull()?.let { if (it is CancellationException) currentCoroutineContext().ensureActive() }
        // Only the host is logged, not the full URL.
        result.exceptionOrNull()?.let { LOGGER.warn("Failed to download a skin from {}", url.loggableHost(), it) }
        return result
    }

    /**
     * Checks that [png] is a real Minecraft skin: under the size cap, carrying the PNG
     * signature, and 64×64 or 64×32 in size. Rejects anything else with an [OutfitException].
     */
    private fun validate(png: ByteArray) {
        // 65536 bytes is 64 KB; larger input is rejected before any parsing.
        if (png.size > 65536) {
            throw OutfitException("That skin file is too large. Skins can be at most 64 KB.")
        }
        // The length check comes first so short input can't index past its end.
        val hasPngSignature = png.size >= PNG_SIGNATURE.size &&
            PNG_SIGNATURE.indices.all { png[it] == PNG_SIGNATURE[it] }
        if (!hasPngSignature) {
            throw OutfitException("Skins must be PNG images.")
        }
        // Read just the dimensions, not the pixels; only 64×64 and 64×32 skins pass.
        val size = runCatching {
            ImageIO.createImageInputStream(png.inputStream()).use { input ->
                val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull()
                    ?: return@use null
                try {
                    reader.input = input
                    reader.getWidth(0) to reader.getHeight(0)
                } finally {
                    // The reader is disposed even if reading the size throws.
                    reader.dispose()
                }
            }
        }.getOrNull() ?: throw OutfitException("That image isn't a Minecraft skin.")
        if (size.first != 64 || (size.second != 64 && size.second != 32)) {
            throw OutfitException("That image isn't a Minecraft skin.")
        }
        // Dimensions alone don't prove the image decodes: truncated or corrupt data can
        // still announce valid dimensions.
        runCatching { ImageIO.read(png.inputStream()) }.getOrNull()
            ?: throw OutfitException("That image isn't a Minecraft skin.")
    }

    /** Loads the bitmap of [skin] under [key] in the background. */
    private fun loadBitmap(skin: PlayerSkinInfo, key: String) {
        // Fire-and-forget on the client scope, so the caller doesn't wait for the load.
        PolyPlusClient.SCOPE.launch { loadBitmapInBackground(key, skin) }
    }

}
