package org.melmevik.polyplus.client.cosmetics.outfits

import androidx.compose.runtime.internal.StabilityInferred
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.utils.ClientPlatform
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

@StabilityInferred(parameters = 1)
object SkinLibrary {
    private val LOGGER: Logger = LogManager.getLogger("polyplus/skins")

    private val recordFailures = ConcurrentHashMap<Pair<UUID, String>, RecordFailure>()

    /**
     * Deletes a skin on the server, retrying once with a refreshed token when unauthorized,
     * then updates the local failure records.
     */
    suspend fun delete(id: Int): Result<Unit> {
        // When the API is not allowed, no request is sent.
        if (!OutfitApi.allowed()) return unavailable()
        val url = OutfitApi.url("/skins/$id")
        // The request is built from this shared block so that the retry targets the same URL and
        // method, with only the token differing.
        val block: HttpRequestBuilder.() -> Unit = {
            url(url)
            method = HttpMethod.Delete
        }
        return runCatching {
            var response = PolyPlusClient.HTTP.request {
                bearerAuth(PolyAuthorization.current())
                block()
            }

            // Only one retry is made, so a second 401 falls through to the status check below and
            // fails as a ClientRequestException.
            if (response.status == HttpStatusCode.Unauthorized) {
                response = PolyPlusClient.HTTP.request {
                    bearerAuth(PolyAuthorization.refresh())
                    block()
                }
            }

            if (!response.status.isSuccess()) {
                val text = response.bodyAsText()
                // Statuses of 500 and up map to server errors and 400 to 499 to client errors,
                // while any other non-success status, such as a 3xx, becomes a plain
                // ResponseException.
                throw when {
                    response.status.value >= 500 -> ServerResponseException(response, text)
                    response.status.value >= 400 -> ClientRequestException(response, text)
                    else -> ResponseException(response, text)
                }
            }
            response.body<Unit>()
        }.onFailure {
            // Rethrow if this coroutine itself was cancelled
            if (it is CancellationException) currentCoroutineContext().ensureActive()
        }.onSuccess {
            forget(id)
            val player = ClientPlatform.localPlayerUuid()
            // All failure records keyed by the local player are dropped, whatever their string
            // part.
            recordFailures.entries.removeIf { it.key.first == player }
        }.onFailure { error ->
            LOGGER.error("Failed to delete skin {}", id, error)
            forgetIfMissing(id, error)
        }
    }
}
