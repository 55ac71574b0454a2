package org.melmevik.polyplus.client.network.http

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode

object SocialApi {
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
}
