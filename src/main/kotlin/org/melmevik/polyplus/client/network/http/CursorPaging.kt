package org.melmevik.polyplus.client.network.http

import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException

/** Default page size for the `limit` query parameter. */
const val PAGE_LIMIT = 50

/** Fallback backoff when a 429 response carries no usable `Retry-After` header. */
private const val DEFAULT_RETRY_SECONDS = 5L

/** Upper bound on a single honoured backoff. */
private const val MAX_RETRY_SECONDS = 3600L

private const val MILLIS_PER_SECOND = 1000L

/**
 * GETs [url] as one page of a cursor-paged list, sending [limit] and [cursor] as query parameters.
 *
 * The request is authorized with the current token; on a 401 it is re-issued once with a refreshed token.
 * A non-success response is turned into a failed [Result]. A follow-up page is the same call with the
 * [CursorPage.cursor] from the previous response.
 */
suspend inline fun <reified T> HttpClient.pageAuthorized(
    url: String,
    cursor: String?,
    limit: Int = PAGE_LIMIT,
    noinline block: HttpRequestBuilder.() -> Unit = {},
): Result<CursorPage<T>> = runCatching {
    val wrapped: HttpRequestBuilder.() -> Unit = {
        parameter("limit", limit)
        parameter("cursor", cursor)
        block()
    }
    // The caller's block runs after url and method are set, so it can override them.
    val requestBlock: HttpRequestBuilder.() -> Unit = {
        url(url)
        method = HttpMethod.Get
        wrapped()
    }

    var response: HttpResponse = request {
        bearerAuth(PolyAuthorization.current())
        requestBlock()
    }
    // The token is refreshed at most once; a second 401 falls through and fails as a client error.
    if (response.status == HttpStatusCode.Unauthorized) {
        response = request {
            bearerAuth(PolyAuthorization.refresh())
            requestBlock()
        }
    }

    if (!response.status.isSuccess()) {
        // Read before throwing so the exception carries the response text.
        val body = response.bodyAsText()
        throw when {
            response.status.value >= 500 -> ServerResponseException(response, body)
            // A 429 lands here as a ClientRequestException, which is the only type
            // retryAfterSeconds recognises.
            response.status.value >= 400 -> ClientRequestException(response, body)
            else -> ResponseException(response, body)
        }
    }
    response.call.body<CursorPage<T>>()
}.onFailure {
    // A cancelled coroutine must not be swallowed into a failed result.
    if (it is CancellationException) currentCoroutineContext().ensureActive()
}

/**
 * When this failure is a 429, how many seconds to wait before retrying, read from the `Retry-After`
 * delta-seconds header. Falls back to [DEFAULT_RETRY_SECONDS] when the header is missing or unparsable, and is
 * always clamped to between 1 and [MAX_RETRY_SECONDS]. `null` if the failure isn't a rate limit.
 */
fun Throwable.retryAfterSeconds(): Long? {
    val err = this as? ClientRequestException ?: return null
    if (err.response.status != HttpStatusCode.TooManyRequests) return null
    // A value that doesn't parse as a whole number, such as an HTTP-date, falls back to the
    // default; zero or negative values are raised to 1 below.
    val header = err.response.headers["Retry-After"]?.trim()?.toLongOrNull() ?: DEFAULT_RETRY_SECONDS
    return header.coerceIn(1, MAX_RETRY_SECONDS)
}

/**
 * Runs [request] and, while it fails with a 429, sleeps for the advertised (or default) backoff and
 * re-issues it up to [attempts] total times. Once the retry budget is spent, the **last** failure is returned
 * so the caller's existing handling is undisturbed. Successes and non-429 failures return immediately with
 * no delay.
 */
suspend fun <T> respectingRateLimit(attempts: Int = 2, request: suspend () -> Result<T>): Result<T> {
    var result = request()
    // With the default of 2 this allows one retry; an attempts value of 1 or less never retries,
    // and the first result is returned as is.
    repeat(attempts - 1) {
        val err = result.exceptionOrNull() ?: return result
        val wait = err.retryAfterSeconds() ?: return result
        // Converts to milliseconds: a `Retry-After: 30` waits 30,000 ms, and the cap waits at most
        // 3,600,000 ms.
        delay(wait * MILLIS_PER_SECOND)
        result = request()
    }
    return result
}
