package org.melmevik.polyplus.client.cosmetics.outfits

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

// Deletes an outfit on the server by its id, then removes it from the local list and clears
// the active id if it matched.
// Members used here, declared elsewhere in this object:
//   var outfits: List<OutfitInfo>   (public getter, private setter)
//   var activeOutfitId: Int?        (public getter, private setter)
//   private fun forgetIfMissing(id: Int, error: Throwable)
//   private fun <T> unavailable(): Result<T>
object OutfitLibrary {
    private val LOGGER = LogManager.getLogger("polyplus/outfits")

    suspend fun delete(id: Int): Result<Unit> {
        // Returns before any request is sent.
        if (!OutfitApi.allowed()) return unavailable()
        val endpoint = OutfitApi.url("/outfits/$id")
        return runCatching {
            // Sent with the current token; on 401 it is sent once more with a refreshed token.
            var response = PolyPlusClient.HTTP.request {
                bearerAuth(PolyAuthorization.current())
                url(endpoint)
                method = HttpMethod.Delete
            }
            // A second 401 is not retried again. It ends up as a ClientRequestException.
            if (response.status == HttpStatusCode.Unauthorized) {
                response = PolyPlusClient.HTTP.request {
                    bearerAuth(PolyAuthorization.refresh())
                    url(endpoint)
                    method = HttpMethod.Delete
                }
            }
            if (!response.status.isSuccess()) {
                val text = response.bodyAsText()
                // Thrown inside runCatching, so it becomes the returned failure: 5xx is a server
                // error, 4xx a client error, any other non-success status a plain
                // ResponseException.
                throw when {
                    response.status.value >= 500 -> ServerResponseException(response, text)
                    response.status.value >= 400 -> ClientRequestException(response, text)
                    else -> ResponseException(response, text)
                }
            }
            response.body<Unit>()
        }
            .onFailure {
                // runCatching also catches CancellationException. If this coroutine was cancelled,
                // ensureActive rethrows it, so the local list is not touched and no error is
                // logged. Otherwise it falls through to the handlers below.
                if (it is CancellationException) currentCoroutineContext().ensureActive()
            }
            .onSuccess {
                // Runs only after the server accepted the delete. An id that is not in the list
                // leaves it unchanged.
                outfits = outfits.filterNot { outfit -> outfit.id == id }
                if (activeOutfitId == id) activeOutfitId = null
            }
            .onFailure {
                LOGGER.error("Failed to delete outfit {}", id, it)
                forgetIfMissing(id, it)
            }
    }
}
