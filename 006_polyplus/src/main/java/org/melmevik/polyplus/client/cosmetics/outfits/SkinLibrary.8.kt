package org.melmevik.polyplus.client.cosmetics.outfits

import androidx.compose.runtime.internal.StabilityInferred
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.utils.ClientPlatform
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo

@StabilityInferred(parameters = 1)
object SkinLibrary {

    internal val LOGGER: Logger = LogManager.getLogger("polyplus/skins")
    private val requestLock = Mutex()
    internal val failed = ConcurrentHashMap<String, Long>()

    @Volatile
    private var loadedFor: UUID? = null

    // Reloads the skin list under the request lock; a 401 is retried once with a refreshed token.
    private suspend fun refreshLocked(): Result<Unit> = requestLock.withLock {
        // This runs before the privacy check, so it happens even when outfits are not allowed.
        failed.clear()
        bitmapVersion++
        if (!OutfitApi.allowed()) {
            skins = emptyList()
            state = LibraryState.Unavailable("Outfits need the Terms of Service and Privacy Policy. Accept them under Privacy in the PolyPlus settings.")
            return@withLock OutfitApi.privacyFailure()
        }
        val owner = ClientPlatform.localPlayerUuid()
        // An already loaded list for the same player stays visible during the refresh; only a
        // first load or a player change shows Loading.
        if (state !is LibraryState.Loaded || loadedFor != owner) {
            state = LibraryState.Loading
        }
        try {
            val requestUrl = OutfitApi.url("/skins")
            runCatching {
                // Both attempts share this block, so the retry asks for the same URL and method
                // with only the token changed.
                val configure: HttpRequestBuilder.() -> Unit = {
                    url(requestUrl)
                    method = HttpMethod.Get
                }
                val builder = HttpRequestBuilder()
                builder.bearerAuth(PolyAuthorization.current())
                builder.configure()
                var response = HttpStatement(builder, PolyPlusClient.HTTP).execute()
                if (response.status == HttpStatusCode.Unauthorized) {
                    val retry = HttpRequestBuilder()
                    retry.bearerAuth(PolyAuthorization.refresh())
                    retry.configure()
                    response = HttpStatement(retry, PolyPlusClient.HTTP).execute()
                }
                if (!response.status.isSuccess()) {
                    val text = response.bodyAsText()
                    // 5xx becomes a server error, other 4xx (including a second 401) a client
                    // error, and anything else, such as 3xx, a generic response error.
                    throw when {
                        response.status.value >= 500 -> ServerResponseException(response, text)
                        response.status.value >= 400 -> ClientRequestException(response, text)
                        else -> ResponseException(response, text)
                    }
                }
                // If typeOf throws, the TypeInfo is built from the class alone.
                val type: KType? = try {
                    typeOf<SkinListResponse>()
                } catch (e: Throwable) {
                    null
                }
                response.call.bodyNullable(TypeInfo(SkinListResponse::class, type)) as SkinListResponse
            }.onFailure {
                // runCatching also catches cancellation; ensureActive rethrows it if this
                // coroutine was cancelled, so a cancelled refresh is not logged or shown as a
                // failure.
                if (it is CancellationException) currentCoroutineContext().ensureActive()
            }.onSuccess { response ->
                skins = response.skins.map { it.toInfo() }
                limit = response.limit
                loadedFor = owner
                state = LibraryState.Loaded
            }.onFailure { error ->
                LOGGER.error("Failed to fetch skins", error)
                // A failed refresh keeps an earlier Loaded list and only reports Unavailable when
                // nothing usable is loaded.
                if (state !is LibraryState.Loaded) {
                    state = LibraryState.Unavailable(failureMessage(error))
                }
            }.map { }
        } finally {
            // If an exception escapes before Loaded or Unavailable is set, such as a rethrown
            // cancellation, this keeps the state from staying stuck at Loading.
            if (state is LibraryState.Loading) {
                state = LibraryState.Idle
            }
        }
    }

}
