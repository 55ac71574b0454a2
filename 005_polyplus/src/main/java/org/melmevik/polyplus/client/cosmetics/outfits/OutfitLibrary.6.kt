/*
 * Sends a PATCH request for one outfit to the outfit API with a bearer token, and retries once
 * with a refreshed token if the server answers 401. A reply with a non-success status becomes a
 * typed Ktor exception, and a successful one is decoded and mapped to OutfitInfo. The resulting
 * Result is passed to replace on success, or to logging and forgetIfMissing on failure, and is
 * then returned unchanged to the caller.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import androidx.compose.runtime.internal.StabilityInferred
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

@StabilityInferred(parameters = 1)
object OutfitLibrary {
    private val LOGGER: Logger = LogManager.getLogger("polyplus/outfits")

    /**
     * Sends an update for one outfit, turns the reply into outfit info,
     * and stores the result or forgets the outfit on failure.
     */
    private suspend fun patch(id: Int, body: JsonObject): Result<OutfitInfo> {
        // When OutfitApi.allowed() is false, no request is sent and the result comes from
        // unavailable().
        if (!OutfitApi.allowed()) return unavailable()
        // runCatching turns every thrown error, including the HTTP exceptions built below, into a
        // failed Result instead of letting it reach the caller.
        return runCatching {
            val path = "/outfits/$id"
            val url = OutfitApi.url(path)
            // The retry is built from the same url and body values, so both attempts send
            // identical requests and differ only in their token.
            var response = HttpStatement(HttpRequestBuilder().apply {
                bearerAuth(PolyAuthorization.current())
                method = HttpMethod.Patch
                url(url)
                setBody(body)
            }, PolyPlusClient.HTTP).execute()
            // A rejected token is refreshed and the request is sent once more
            if (response.status == HttpStatusCode.Unauthorized) {
                response = HttpStatement(HttpRequestBuilder().apply {
                    bearerAuth(PolyAuthorization.refresh())
                    method = HttpMethod.Patch
                    url(url)
                    setBody(body)
                }, PolyPlusClient.HTTP).execute()
            }
            if (response.status.isSuccess()) {
                response.body<OutfitResponse>()
            } else {
                val body = response.bodyAsText()
                // The body text is read first so that the exception carries it; for example, 503
                // gives ServerResponseException, 404 gives ClientRequestException, and any other
                // status gives ResponseException.
                throw when {
                    response.status.value >= 500 -> ServerResponseException(response, body)
                    response.status.value >= 400 -> ClientRequestException(response, body)
                    else -> ResponseException(response, body)
                }
            }
        }.onFailure { error ->
            // Cancellation of the calling coroutine is not swallowed
            if (error is CancellationException) currentCoroutineContext().ensureActive()
        }.map(OutfitResponse::toInfo).also {
            it.onSuccess(::replace)
            // If the calling coroutine is already cancelled, ensureActive throws first, so this
            // logging and forgetIfMissing are skipped.
            it.onFailure { error ->
                LOGGER.error("Failed to update outfit {}", id, error)
                forgetIfMissing(id, error)
            }
        }
    }

}
