package org.melmevik.polyplus.client.cosmetics

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.text.Regex
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.utils.ClientPlatform
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode

object MojangSkinService {

    /**
     * Resolves a Minecraft username to a UUID through Mojang's public lookup. Returns null when the
     * name is free or unknown, which is never a failure.
     */
    suspend fun uuidForName(username: String): Result<UUID?> = runCatching {
        val response = PolyPlusClient.HTTP.get("https://api.mojang.com/users/profiles/minecraft/$username") {
            accept(ContentType.Application.Json)
        }
        when (response.status) {
            HttpStatusCode.OK -> parseUndashed(response.body<NameLookup>().id)
            // Both 204 and 404 mean no account has the name, so they give null rather than a
            // failure.
            HttpStatusCode.NoContent, HttpStatusCode.NotFound -> null
            HttpStatusCode.TooManyRequests -> throw MojangSkinException(
                "Minecraft is limiting lookups right now. Try again in a minute.",
            )
            else -> throw MojangSkinException("Couldn't reach Minecraft's servers.")
        }
    }.onFailure {
        // A caught cancellation must still cancel the calling coroutine.
        if (it is CancellationException) currentCoroutineContext().ensureActive()
    }

    /**
     * Only lowercase hex is accepted because textureHash lowercases its input before matching.
     */
    private val TEXTURE_HASH = Regex("^[0-9a-f]{32,64}$")

    /**
     * The trailing hex hash (32 to 64 characters) of a skin texture URL. Null when the value isn't a
     * recognisable texture URL.
     */
    fun textureHash(url: String): String? {
        // Query, fragment and trailing slashes are stripped before taking the last path segment,
        // so ".../texture/ABC...F/?v=2" yields the lowercased 32-to-64-character segment.
        val hash = url.substringBefore('?')
            .substringBefore('#')
            .trimEnd('/')
            .substringAfterLast('/')
            .lowercase()
        return hash.takeIf { TEXTURE_HASH.matches(it) }
    }

    /** The message shown to the player for a failed skin change. */
    fun failureMessage(error: Throwable): String = when (error) {
        is MojangSkinException, is IllegalStateException ->
            error.message ?: "Sign in with a Microsoft account to change your Minecraft skin."
        else -> "Couldn't reach Minecraft's servers."
    }

    /**
     * Re-reads the account's token and confirms it still belongs to [owner].
     *
     * If the account changed between asking for a change and the upload, this refuses.
     */
    private fun tokenFor(owner: UUID): String {
        val token = MojangAuth.accessToken()
            ?: throw MojangSkinException("Sign in with a Microsoft account to change your Minecraft skin.")
        // This check runs after the token is read, so an account switch before this point is
        // refused.
        if (ClientPlatform.localPlayerUuid() != owner) {
            throw MojangSkinException("Your account changed, so your skin wasn't updated.")
        }
        return token
    }
}
