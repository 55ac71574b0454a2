package org.melmevik.polyplus.client.network.http

import androidx.compose.runtime.internal.StabilityInferred
import java.util.concurrent.CancellationException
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

@StabilityInferred(parameters = 1)
object SocialApi {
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
}
