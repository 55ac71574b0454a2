package org.melmevik.polyplus.client.network.http

import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.social.GalaSocialBridge
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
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
import io.ktor.client.statement.HttpStatement
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareDelete
import org.melmevik.polyplus.client.network.http.responses.BlockedPlayer

object SocialApi {

    /**
     * Forwards the cursor unchanged to GalaSocialBridge; callers must unwrap the Result.
     */
    suspend fun friendsPage(cursor: String?): Result<CursorPage<Friend>> =
        GalaSocialBridge.friendsPage(cursor)


    /**
     * runCatching also catches CancellationException, hence the check below.
     */
    suspend fun removeFriend(player: String): Result<Unit> = runCatching<Unit> {
        PolyPlusClient.HTTP.deleteAuthorized("${PolyPlusConfig.apiUrl}/social/friends/$player")
    }.onFailure {
        // A cancelled coroutine must not be hidden inside the failure result
        if (it is CancellationException) {
            // Throws only if this coroutine is cancelled; a CancellationException from elsewhere
            // stays a failure.
            currentCoroutineContext().ensureActive()
        }
    }

    /**
     * Fetches one page of incoming friend requests, at most 50, from the configured API base URL.
     */
    suspend fun incomingRequestsPage(cursor: String?): Result<CursorPage<FriendRequest>> =
        PolyPlusClient.HTTP.pageAuthorized(
            url = PolyPlusConfig.apiUrl + "/v1/social/requests/incoming",
            cursor = cursor,
            limit = 50
        )

    /**
     * The API base URL is read again on every call, and each page request asks for 50 entries.
     */

    // Fetches one page of outgoing friend requests, with cursor paging and authorization.
    suspend fun outgoingRequestsPage(cursor: String?): Result<CursorPage<FriendRequest>> =
        PolyPlusClient.HTTP.pageAuthorized(PolyPlusConfig.apiUrl + "/v1/social/requests/outgoing", cursor, limit = 50)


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
    internal suspend fun authorized(client: HttpClient = PolyPlusClient.HTTP, block: HttpRequestBuilder.() -> Unit): HttpResponse {
        // The builder block is reapplied on each call, so the retry repeats the same method and
        // URL with only the token changed.
        suspend fun execute(token: String) = client.request {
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


    /**
     * Exceptions from the token lookup or either request come back as a failed Result instead of
     * being thrown.
     */
    suspend fun acceptRequest(id: Int): Result<Unit> = runCatching {
        val requestUrl = "${PolyPlusConfig.apiUrl}/social/requests/$id/accept"
        // Shared by both attempts so the retry hits the same URL and method; only the bearer token
        // differs.
        val configure: HttpRequestBuilder.() -> Unit = {
            url(requestUrl)
            method = HttpMethod.Post
        }
        // Each attempt starts from a fresh builder, so nothing from the rejected request carries
        // over into the retry.
        var response = HttpStatement(HttpRequestBuilder().apply {
            bearerAuth(PolyAuthorization.current())
            configure()
        }, PolyPlusClient.HTTP).execute()
        // Retry once with a refreshed token if the current one was rejected
        if (response.status == HttpStatusCode.Unauthorized) {
            response = HttpStatement(HttpRequestBuilder().apply {
                bearerAuth(PolyAuthorization.refresh())
                configure()
            }, PolyPlusClient.HTTP).execute()
        }
        if (!response.status.isSuccess()) throw ResponseException(response, response.bodyAsText())
    }.onFailure {
        // Cancellation is captured in the result, but the caller's coroutine must still stop
        if (it is CancellationException) currentCoroutineContext().ensureActive()
    }

    // Declines a social request with the bearer token; if the server answers unauthorized,
    // the token is refreshed and the request is sent once more.
    suspend fun declineRequest(id: Int): Result<Unit> = runCatching {
        // Built once and reused for both the first send and the retry.
        val url = "${PolyPlusConfig.apiUrl}/social/requests/$id/decline"
        val token = PolyAuthorization.current()
        val response = HttpStatement(buildDeclineRequest(url, token), PolyPlusClient.HTTP).execute()
        var httpResponse = response
        if (httpResponse.status == HttpStatusCode.Unauthorized) {
            // Only one retry is made, with the refreshed token; a second Unauthorized answer gets
            // no further retry.
            httpResponse = HttpStatement(buildDeclineRequest(url, PolyAuthorization.refresh()), PolyPlusClient.HTTP).execute()
        }
        if (!httpResponse.status.isSuccess()) throw ResponseException(httpResponse, httpResponse.bodyAsText())
        Unit
    }.onFailure {
        // Cancellation is not swallowed: rethrow if the coroutine has been cancelled
        if (it is CancellationException) currentCoroutineContext().ensureActive()
    }

    /**
     * A fresh builder is made for each send, so the retry carries only the refreshed bearer token
     * instead of reusing the first request.
     */
    private fun buildDeclineRequest(url: String, token: String) = HttpRequestBuilder().apply {
        bearerAuth(token)
        url(url)
        method = HttpMethod.Post
    }

    // Deletes a social request by id and refreshes the authorization once if the server answers unauthorized.
    suspend fun cancelRequest(id: Int): Result<Unit> = runCatching {
        val url = "${PolyPlusConfig.apiUrl}/social/requests/$id"

        var response = PolyPlusClient.HTTP.sendDelete(url, PolyAuthorization.current())
        // Only one retry is made: a second Unauthorized is not retried.
        if (response.status == HttpStatusCode.Unauthorized) {
            response = PolyPlusClient.HTTP.sendDelete(url, PolyAuthorization.refresh())
        }
        if (!response.status.isSuccess()) throw ResponseException(response, response.bodyAsText())
    }.onFailure {
        // A caught cancellation is rethrown if the coroutine itself was cancelled.
        if (it is CancellationException) currentCoroutineContext().ensureActive()
    }

    /**
     * Each call sends its own token as a Bearer header, so the retry uses the refreshed token.
     */
    private suspend inline fun HttpClient.sendDelete(url: String, token: String) = prepareDelete(url) {
        bearerAuth(token)
    }.execute()

    suspend fun blocked(): Result<List<BlockedPlayer>> = runSuspendCatching {
        var cursor: String? = null
        val items = mutableListOf<BlockedPlayer>()
        // The first request sends a null cursor, and fetching stops when a page returns none.
        do {
            // A failed page throws, so the whole call fails and already fetched items are dropped.
            val page = blockedPage(cursor = cursor).getOrThrow()
            items += page.items
            cursor = page.cursor
        } while (cursor != null)
        items
    }

    suspend fun blockedPage(
        cursor: String? = null,
    ): Result<CursorPage<BlockedPlayer>> {
        val url = "${PolyPlusConfig.apiUrl}/v1/social/blocked"
        return PolyPlusClient.HTTP.pageAuthorized<BlockedPlayer>(url, cursor = cursor)
    }

    // Blocks a player: sends the authorized request and retries once with a refreshed token when it is rejected.
    suspend fun block(player: String): Result<Unit> {
        val result = try {
            val blockedUrl = "${PolyPlusConfig.apiUrl}/social/blocked/$player"
            val response = PolyPlusClient.HTTP.request {
                bearerAuth(PolyAuthorization.current())
                url(blockedUrl)
                method = HttpMethod.Post
            }
            // Only a 401 triggers the single retry; the retry's status is not inspected, so any
            // response that doesn't throw returns success.
            if (response.status == HttpStatusCode.Unauthorized) {
                PolyPlusClient.HTTP.request {
                    // A new token is fetched only on this path, so an accepted first request never
                    // refreshes.
                    bearerAuth(PolyAuthorization.refresh())
                    url(blockedUrl)
                    method = HttpMethod.Post
                }
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // A cancellation caught above is rethrown if the calling coroutine is no longer active
        if (result.exceptionOrNull() is CancellationException) {
            currentCoroutineContext().ensureActive()
        }
        return result
    }

    // Removes a player from the blocked list.
    suspend fun unblock(player: String): Result<Unit> = runSuspendCatching {
        // The player value goes unchanged into the final segment of the URL path.
        PolyPlusClient.HTTP.deleteAuthorized("${PolyPlusConfig.apiUrl}/social/blocked/$player")
    }
}
