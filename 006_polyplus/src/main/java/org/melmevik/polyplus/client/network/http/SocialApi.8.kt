package org.melmevik.polyplus.client.network.http

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.prepareDelete
import io.ktor.http.HttpStatusCode
import kotlin.coroutines.cancellation.CancellationException

object SocialApi {
    // Deletes a social request by id and refreshes the authorization once if the server answers unauthorized.
    suspend fun cancelRequest(id: Int): Result<Unit> = runCatching {
        val url = "${PolyPlusConfig.apiUrl}/social/requests/$id"

        val response = PolyPlusClient.HTTP.sendDelete(url, PolyAuthorization.current())
        // Only one retry is made: a second Unauthorized is not retried, and no other status is
        // checked, so the result stays successful.
        if (response.status == HttpStatusCode.Unauthorized) {
            PolyPlusClient.HTTP.sendDelete(url, PolyAuthorization.refresh())
        }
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

}
