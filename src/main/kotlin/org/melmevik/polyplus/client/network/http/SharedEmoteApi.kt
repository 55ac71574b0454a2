/*
 * Reads and updates the account's shared-emote privacy setting through authorized HTTP calls to
 * the configured API. Every outcome comes back as a Result instead of a thrown exception. Both
 * calls use the same endpoint under PolyPlusConfig.apiUrl. On failure, each call rethrows only if
 * the calling coroutine itself was cancelled, so cancellation is not hidden inside a failed
 * Result.
 */
package org.melmevik.polyplus.client.network.http

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.responses.SharedEmotePrivacy
import org.melmevik.polyplus.client.network.http.responses.SharedEmotePrivacyBody
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.statement.bodyAsText
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

object SharedEmoteApi {

    suspend fun privacy(): Result<SharedEmotePrivacy> = runCatching {
        val response = PolyPlusClient.HTTP
            .requestAuthorized("${PolyPlusConfig.apiUrl}/account/shared-emote-privacy", HttpMethod.Get) {}
        if (!response.status.isSuccess()) {
            val text = response.bodyAsText()
            // A non-2xx status is turned into a Ktor exception by range. For example, 503 becomes
            // ServerResponseException, 404 becomes ClientRequestException, and a 3xx falls through
            // to plain ResponseException. The body text is read first so the exception can carry
            // it.
            throw when {
                response.status.value >= 500 -> ServerResponseException(response, text)
                response.status.value >= 400 -> ClientRequestException(response, text)
                else -> ResponseException(response, text)
            }
        }
        // This line is reached only on success, and a decoding error here also ends up as a failed
        // Result. The trailing map then takes the privacy field out of the body.
        response.body<SharedEmotePrivacyBody>()
    }.onFailure {
        // Propagate cancellation if the surrounding coroutine was cancelled
        if (it is CancellationException) currentCoroutineContext().ensureActive()
    }.map { it.privacy }

    suspend fun setPrivacy(privacy: SharedEmotePrivacy): Result<Unit> = runCatching {
        // Unknown is rejected before any request is sent, so the Result fails with
        // IllegalArgumentException.
        require(privacy != SharedEmotePrivacy.Unknown) { "Pick everyone, friends or nobody" }
        val response = PolyPlusClient.HTTP.requestAuthorized(
            url = "${PolyPlusConfig.apiUrl}/account/shared-emote-privacy",
            method = HttpMethod.Put,
        ) {
            contentType(ContentType.Application.Json)
            setBody(SharedEmotePrivacyBody(privacy))
        }
        // A non-2xx status becomes an IllegalStateException whose message holds the status code
        // and the response text.
        check(response.status.isSuccess()) { "HTTP ${response.status.value}: ${response.bodyAsText()}" }
    }.onFailure {
        // Propagate cancellation if the surrounding coroutine was cancelled
        if (it is CancellationException) currentCoroutineContext().ensureActive()
    }
}
