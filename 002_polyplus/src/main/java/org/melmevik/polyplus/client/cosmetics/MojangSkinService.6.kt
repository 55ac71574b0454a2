package org.melmevik.polyplus.client.cosmetics

import androidx.compose.runtime.internal.StabilityInferred
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

/** Talks to Mojang's services to read and change the player's own Minecraft skin. */
@StabilityInferred(parameters = 1)
object MojangSkinService {
    private const val SERVICES_PROFILE = "https://api.minecraftservices.com/minecraft/profile"
    private val LOGGER: Logger = LogManager.getLogger("polyplus/mojang-skins")

    /** Reads the player's active skin, or `null` when there is none or the profile can't be read. */
    private suspend fun readProfile(token: String): MojangSkin? {
        val response: HttpResponse =
            HttpStatement(
                    HttpRequestBuilder().apply {
                        url(SERVICES_PROFILE)
                        MojangAuth.authorize(this, token)
                        method = HttpMethod.Get
                    },
                    PolyPlusClient.HTTP,
                )
                .execute()
        // These statuses mean there is no readable profile for this token, so they give null like
        // a missing skin; any other failure throws below.
        when (response.status) {
            HttpStatusCode.NotFound,
            HttpStatusCode.Unauthorized,
            HttpStatusCode.Forbidden -> return null
        }
        if (!response.status.isSuccess()) {
            throw MojangSkinException("Couldn't reach Minecraft's servers.")
        }
        val payload = response.call.body<ServicesProfile>()
        return activeSkin(payload)
    }

    private fun activeSkin(profile: ServicesProfile): MojangSkin? {
        // The first skin marked ACTIVE, in any letter case, with a non-blank URL wins; none gives
        // null.
        val active = profile.skins.firstOrNull { it.state.equals("ACTIVE", ignoreCase = true) && it.url.isNotBlank() }
            ?: return null
        return MojangSkin(secure(active.url), SkinModel.fromSerialized(active.variant))
    }

    private suspend fun ensureSkinChanged(response: HttpResponse) {
        if (response.status.isSuccess()) return
        // A failed body read only leaves the log entry empty, so the rejection is still reported;
        // if the coroutine was cancelled, ensureActive rethrows the cancellation instead of
        // swallowing it.
        val body = runCatching { response.bodyAsText() }
            .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
            .getOrDefault("")
        // The body is cut to 500 characters so a large error page can't flood the log.
        LOGGER.warn("Minecraft rejected a skin change with {}: {}", response.status.value, body.take(500))
        throw MojangSkinException(rejectionMessage(response.status))
    }

    /**
     * Any status not listed gets the generic message.
     */
    internal fun rejectionMessage(status: HttpStatusCode): String = when (status) {
        HttpStatusCode.Unauthorized -> "Sign in with a Microsoft account to change your Minecraft skin."
        HttpStatusCode.Forbidden -> "Minecraft blocked this skin change. Try again later."
        HttpStatusCode.TooManyRequests -> "Minecraft is limiting skin changes right now. Try again in a minute."
        HttpStatusCode.BadRequest -> "Minecraft couldn't use that skin."
        else -> "Minecraft's servers couldn't change your skin right now."
    }

    /** Accepts dashed or undashed UUIDs. */
    private fun parseUndashed(id: String): UUID? = runCatching {
        // A 32-character id is split 8-4-4-4-12 into dashed form before parsing; an unparsable id
        // gives null instead of throwing.
        if (id.length == 32) UUID.fromString("${id.substring(0, 8)}-${id.substring(8, 12)}-${id.substring(12, 16)}-${id.substring(16, 20)}-${id.substring(20)}")
        else UUID.fromString(id)
    }.getOrNull()

    /**
     * Only http links on textures.minecraft.net are upgraded to https; other URLs pass through
     * unchanged.
     */
    private fun secure(url: String): String =
        if (url.startsWith("http://textures.minecraft.net/")) "https://" + url.removePrefix("http://") else url
}
