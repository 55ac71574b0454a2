package org.melmevik.polyplus.client.cosmetics.outfits

import org.melmevik.polyplus.client.network.http.readLimited
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.http.isSuccess

/**
 * Reads a downloaded skin response into memory, capped at 1 MiB. An over-limit or
 * absent body is treated as not-a-skin. Throws [OutfitException] on failure.
 */
internal suspend fun readDownloadedSkin(response: HttpResponse): ByteArray {
    if (!response.status.isSuccess()) throw OutfitException("Couldn't download that image.")
    val advertised = response.contentLength()
    // A declared length above 1 MiB (1048576 bytes) fails before any body is read; without one,
    // the capped read enforces the limit.
    if (advertised != null && advertised > 1048576L) {
        throw OutfitException("That image isn't a Minecraft skin.")
    }
    // A null from the capped read gets the same not-a-skin message.
    return response.bodyAsChannel().readLimited(1048576L)
        ?: throw OutfitException("That image isn't a Minecraft skin.")
}
