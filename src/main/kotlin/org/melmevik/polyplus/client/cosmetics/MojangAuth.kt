package org.melmevik.polyplus.client.cosmetics

import net.minecraft.client.Minecraft
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.http.ContentType

/**
 * Access to Mojang's services with the token the running game already holds.
 */
object MojangAuth {
    /** The user's own profile — `GET` with the session [accessToken] as bearer. */
    const val PROFILE_URL = "https://api.minecraftservices.com/minecraft/profile"

    /**
     * The access token the running game holds. Null when it is blank or the literal `"0"`, where no
     * Mojang request can succeed.
     */
    fun accessToken(): String? = runCatching { Minecraft.getInstance().user.accessToken }
        .getOrNull()
        ?.takeUnless { it.isBlank() || it == "0" }

    /**
     * Sets the JSON `Accept` header and the bearer `Authorization` header for [token].
     */
    fun HttpRequestBuilder.authorize(token: String) {
        accept(ContentType.Application.Json)
        // The token should come from accessToken(), which already filters out blank and "0"
        // tokens.
        header("Authorization", "Bearer $token")
    }
}
