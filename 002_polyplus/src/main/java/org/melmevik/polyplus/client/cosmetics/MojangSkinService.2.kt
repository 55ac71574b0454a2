package org.melmevik.polyplus.client.cosmetics

import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode

// Looks up a player's skin on Mojang's session server and reads its texture data.
object MojangSkinService {

    /**
     * A null value means no profile or no skin. Rate limits, other statuses and malformed data
     * come back as failures.
     */
    suspend fun profileSkin(uuid: UUID): Result<MojangSkin?> = runCatching {
        // The path takes the uuid as 32 hex digits with the dashes removed.
        val response = PolyPlusClient.HTTP.get(
            "https://sessionserver.mojang.com/session/minecraft/profile/" +
                uuid.toString().replace("-", ""),
        ) {
            accept(ContentType.Application.Json)
        }
        when (response.status) {
            HttpStatusCode.OK -> Unit
            // No Mojang profile behind this uuid.
            HttpStatusCode.NoContent, HttpStatusCode.NotFound -> return@runCatching null
            HttpStatusCode.TooManyRequests ->
                throw MojangSkinException("Minecraft is limiting lookups right now. Try again in a minute.")
            else -> throw MojangSkinException("Couldn't reach Minecraft's servers.")
        }

        val profile = response.body<SessionProfile>()
        val texturesValue = profile.properties.firstOrNull { it.name == "textures" }?.value
            ?: return@runCatching null
        // A value that is not valid Base64 throws here, and runCatching reports it as a failure.
        val decoded = String(Base64.getDecoder().decode(texturesValue), StandardCharsets.UTF_8)
        val skin = PolyPlusClient.JSON
            .decodeFromString(TexturesPayload.serializer(), decoded)
            .textures["SKIN"]
            ?: return@runCatching null
        val url = skin.url.takeIf { it.isNotBlank() } ?: return@runCatching null
        MojangSkin(secure(url), SkinModel.fromSerialized(skin.metadata["model"]))
    }.also { result ->
        // A cancelled coroutine rethrows here instead of being reported as a failed lookup.
        if (result.exceptionOrNull() is CancellationException) {
            // If the coroutine is still active, the exception stays in the returned failure
            // instead of being rethrown.
            currentCoroutineContext().ensureActive()
        }
    }
}
