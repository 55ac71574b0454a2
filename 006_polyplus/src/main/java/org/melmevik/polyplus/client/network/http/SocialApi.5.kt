package org.melmevik.polyplus.client.network.http

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.responses.FriendRequest
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

object SocialApi {

    /**
     * Network errors and non-success statuses come back as a failed Result instead of being
     * thrown.
     */
    suspend fun sendRequest(player: String): Result<FriendRequest> = runCatching {
        authorized {
            method = HttpMethod.Post
            url(PolyPlusConfig.apiUrl + "/social/requests/" + player)
        }.body<FriendRequest>()
    }.onFailure {
        // A cancelled coroutine must not be hidden inside the returned failure
        if (it is CancellationException) currentCoroutineContext().ensureActive()
    }

    /**
     * Sends a request with the current token as a Bearer token. On a 401, refreshes the token
     * and retries once. Any non-success response is thrown as a [ResponseException].
     */
    private suspend fun authorized(block: HttpRequestBuilder.() -> Unit): HttpResponse {
        // The builder block is reapplied on each call, so the retry repeats the same method and
        // URL with only the token changed.
        suspend fun execute(token: String) = PolyPlusClient.HTTP.request {
            bearerAuth(token)
            block()
        }

        var response = execute(PolyAuthorization.current())

        if (response.status == HttpStatusCode.Unauthorized) {
            // Only one retry: if the refreshed token also gets a 401, that response falls through
            // and is thrown as a ClientRequestException.
            response = execute(PolyAuthorization.refresh())
        }

        if (!response.status.isSuccess()) {
            val body = response.bodyAsText()
            // Statuses outside 2xx but below 400, such as a 3xx, become a plain ResponseException.
            throw when {
                response.status.value >= 500 -> ServerResponseException(response, body)
                response.status.value >= 400 -> ClientRequestException(response, body)
                else -> ResponseException(response, body)
            }
        }

        return response
    }
}
