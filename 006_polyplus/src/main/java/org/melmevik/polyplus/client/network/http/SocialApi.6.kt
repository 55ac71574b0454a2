package org.melmevik.polyplus.client.network.http

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.util.concurrent.CancellationException

object SocialApi {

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
        val response = HttpStatement(HttpRequestBuilder().apply {
            bearerAuth(PolyAuthorization.current())
            configure()
        }, PolyPlusClient.HTTP).execute()
        // Retry once with a refreshed token if the current one was rejected
        if (response.status == HttpStatusCode.Unauthorized) {
            HttpStatement(HttpRequestBuilder().apply {
                bearerAuth(PolyAuthorization.refresh())
                configure()
            }, PolyPlusClient.HTTP).execute()
        }
    }.onFailure {
        // Cancellation is captured in the result, but the caller's coroutine must still stop
        if (it is CancellationException) currentCoroutineContext().ensureActive()
    }
}
