/*
 * Turns an HTTP response into an in-memory byte array for the cosmetic download path. It fails in
 * a fixed order: first on a non-success status, then on an over-limit declared length, and last on
 * an over-limit actual body.
 */
package org.melmevik.polyplus.client.cosmetics

import org.melmevik.polyplus.client.cosmetics.assets.RejectedArchiveException
import org.melmevik.polyplus.client.network.http.readLimited
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.http.isSuccess

/**
 * Reads a download body into memory while enforcing one byte budget.
 *
 * The declared `Content-Length` is rejected before the body is read, and the
 * read itself stops at the same limit, so a response that omits or lies about
 * the length (a chunked body, say) still cannot be buffered without bound.
 */
internal suspend fun readDownloadBody(response: HttpResponse, url: String, maxBytes: Long): ByteArray {
    // A bad status is thrown as DownloadStatusException with the numeric code, which is a
    // different type from the RejectedArchiveException used for the size checks.
    if (!response.status.isSuccess()) {
        throw CosmeticAssetCache.DownloadStatusException(
            "Downloading $url failed with ${response.status}",
            response.status.value,
        )
    }
    // A missing Content-Length gives null and skips this check. A declared length equal to
    // maxBytes passes, so 1000 against a limit of 1000 is read.
    response.contentLength()?.let { length ->
        if (length > maxBytes) {
            throw RejectedArchiveException("$url is $length bytes, over the $maxBytes byte limit")
        }
    }
    // A null from readLimited means the body went past maxBytes, and it is rejected like an
    // over-long declared length.
    return response.bodyAsChannel().readLimited(maxBytes)
        ?: throw RejectedArchiveException("$url is over the $maxBytes byte limit")
}
