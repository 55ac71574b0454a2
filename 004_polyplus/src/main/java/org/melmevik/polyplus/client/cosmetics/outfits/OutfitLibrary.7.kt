/*
 * Fetches the local player's outfit list and stores it in the library's shared fields: outfits,
 * activeOutfitId, limit, loadedFor and state. A refresh first checks the privacy gate. It then
 * sends a GET with the current bearer token, maps any non-success status to a Ktor exception and
 * decodes the body. On success the fields are replaced, and a blank active outfit may be adopted
 * in the background. On failure the error is logged, and the finally block keeps the state from
 * staying on Loading.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.utils.ClientPlatform
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.util.UUID
import java.util.concurrent.CancellationException

object OutfitLibrary {
    private val LOGGER: Logger = LogManager.getLogger("polyplus/outfits")

    // player whose outfits the lists currently hold; a refresh only shows Loading when nothing is loaded for the current player
    @Volatile
    private var loadedFor: UUID? = null

    private suspend fun refreshLocked(): Result<Unit> = try {
        // When the gate is closed, no request is sent: the lists are cleared and the result comes
        // from OutfitApi.privacyFailure().
        if (!OutfitApi.allowed()) {
            outfits = emptyList()
            activeOutfitId = null
            state = LibraryState.Unavailable("Outfits need the Terms of Service and Privacy Policy. Accept them under Privacy in the PolyPlus settings.")
            OutfitApi.privacyFailure()
        } else {
            val owner = ClientPlatform.localPlayerUuid()
            if (state !is LibraryState.Loaded || loadedFor != owner) state = LibraryState.Loading
            val url = OutfitApi.url("/outfits")
            runCatching {
                var response = PolyPlusClient.HTTP.request {
                    bearerAuth(PolyAuthorization.current())
                    method = HttpMethod.Get
                    url(url)
                }
                // A 401 gets exactly one retry with a refreshed token; if the retry also returns
                // 401, it falls into the error mapping below.
                if (response.status.value == 401) {
                    response = PolyPlusClient.HTTP.request {
                        bearerAuth(PolyAuthorization.refresh())
                        method = HttpMethod.Get
                        url(url)
                    }
                }
                if (!response.status.isSuccess()) {
                    val body = response.bodyAsText()
                    // For example, 503 becomes ServerResponseException, 404 becomes
                    // ClientRequestException, and any other non-success status becomes
                    // ResponseException; the throw turns into a failed Result inside runCatching.
                    throw when {
                        response.status.value >= 500 -> ServerResponseException(response, body)
                        response.status.value >= 400 -> ClientRequestException(response, body)
                        else -> ResponseException(response, body)
                    }
                }
                response.body<OutfitListResponse>()
            }.onFailure {
                // rethrow when the coroutine itself was cancelled rather than the request failing
                if (it is CancellationException) currentCoroutineContext().ensureActive()
            }.onSuccess { result ->
                outfits = result.outfits.map { it.toInfo() }
                activeOutfitId = result.activeOutfitId
                limit = result.limit
                // owner was captured before the request, so loadedFor records the player who was
                // current when the fetch started.
                loadedFor = owner
                state = LibraryState.Loaded

                val active = activeOutfit()
                // Adoption only launches when claimBackgroundAdoption accepts this owner and
                // outfit id, and it runs on PolyPlusClient.SCOPE, so the refresh does not wait for
                // it.
                if (active != null && active.blank && claimBackgroundAdoption(owner, active.id)) {
                    PolyPlusClient.SCOPE.launch { adoptBlankOutfit(active) }
                }
            }.onFailure {
                LOGGER.error("Failed to fetch outfits", it)
                // Lists that were already loaded stay shown after a failed refresh; only a state
                // that is not Loaded becomes Unavailable.
                if (state !is LibraryState.Loaded) {
                    state = LibraryState.Unavailable(failureMessage(it))
                }
            }.map { Unit }
        }
    } finally {
        // don't leave the state stuck on Loading when the fetch failed or was cancelled
        if (state is LibraryState.Loading) state = LibraryState.Idle
    }
}
