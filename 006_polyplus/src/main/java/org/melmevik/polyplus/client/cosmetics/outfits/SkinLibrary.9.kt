package org.melmevik.polyplus.client.cosmetics.outfits

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

object SkinLibrary {
    private val LOGGER = LogManager.getLogger("polyplus/skins")

    /**
     * Sends [body] as a PATCH for the skin [id]. When the server answers 401 the
     * token is refreshed and the request sent once more; error responses become
     * failures. A successful result replaces the local entry, a failure is logged.
     */
    private suspend fun patch(id: Int, body: JsonObject): Result<PlayerSkinInfo> {
        // Returns without sending any request, so nothing is replaced or logged.
        if (!OutfitApi.allowed()) return unavailable()

        val url = OutfitApi.url("/skins/$id")
        val method = HttpMethod.Patch
        val block: HttpRequestBuilder.() -> Unit = {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // Shared by both attempts so the retry sends the same URL, method and JSON body, and only
        // the bearer token differs.
        val configure: HttpRequestBuilder.() -> Unit = {
            url(url)
            this.method = method
            block()
        }

        // Catching Throwable also catches CancellationException and deserialization errors. That
        // is why the chain below rechecks cancellation before logging.
        val fetched: Result<SkinResponse> = try {
            var response = HttpStatement(
                HttpRequestBuilder().apply {
                    bearerAuth(PolyAuthorization.current())
                    configure()
                },
                PolyPlusClient.HTTP,
            ).execute()
            // Only one retry is made. If the refreshed token also gets 401, that response falls
            // through to the status check and fails as a ClientRequestException.
            if (response.status == HttpStatusCode.Unauthorized) {
                response = HttpStatement(
                    HttpRequestBuilder().apply {
                        bearerAuth(PolyAuthorization.refresh())
                        configure()
                    },
                    PolyPlusClient.HTTP,
                ).execute()
            }
            if (!response.status.isSuccess()) {
                val text = response.bodyAsText()
                // 500 and above becomes ServerResponseException and 400 to 499 becomes
                // ClientRequestException. Any other non-success status, such as a 3xx, becomes a
                // plain ResponseException.
                throw when {
                    response.status.value >= 500 -> ServerResponseException(response, text)
                    response.status.value >= 400 -> ClientRequestException(response, text)
                    else -> ResponseException(response, text)
                }
            }
            Result.success(response.body<SkinResponse>())
        } catch (e: Throwable) {
            Result.failure(e)
        }

        return fetched
            .onFailure {
                // Do not swallow the cancellation of the calling coroutine.
                if (it is CancellationException) currentCoroutineContext().ensureActive()
            }
            .map { it.toInfo() }
            .onSuccess { replace(it) }
            .onFailure {
                LOGGER.error("Failed to update skin {}", id, it)
                forgetIfMissing(id, it)
            }
    }
}
