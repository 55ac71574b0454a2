package org.melmevik.polyplus.client.network.http

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.cancellation.CancellationException

/**
 * Like runCatching, but a cancellation of the calling coroutine is thrown on instead of being
 * returned as a failure.
 */
suspend inline fun <T> runSuspendCatching(block: () -> T): Result<T> =
    runCatching(block).onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
/** DELETEs [url] with the current token (once more with a refreshed one after a 401); a non-2xx answer throws. */
suspend fun HttpClient.deleteAuthorized(url: String): HttpResponse = SocialApi.authorized(this) {
    url(url)
    method = HttpMethod.Delete
}

/** GETs [url] with the current token and reads the answer as [T]; a failure or non-2xx answer is a failed result. */
internal suspend inline fun <reified T> HttpClient.getBodyAuthorized(url: String): Result<T> =
    runSuspendCatching { SocialApi.authorized(this) { url(url) }.body<T>() }

/** POSTs to [url] with the current token and reads the answer as [T]; a failure or non-2xx answer is a failed result. */
internal suspend inline fun <reified T> HttpClient.postBodyAuthorized(url: String): Result<T> =
    runSuspendCatching {
        SocialApi.authorized(this) {
            url(url)
            method = HttpMethod.Post
        }.body<T>()
    }
