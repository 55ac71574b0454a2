/*
 * Reads the session access token and adds JSON accept and bearer headers to Ktor request builders.
 */
package org.melmevik.polyplus.client.cosmetics

import net.minecraft.client.Minecraft
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.http.ContentType

// access token lookup and authorization headers for Mojang API requests
object MojangAuth {
    const val PROFILE_URL = "https://api.minecraftservices.com/minecraft/profile"

    /**
     * A blank token, the value "0", or any failure while reading the token yields null.
     */
    fun accessToken(): String? = runCatching {
        Minecraft.m_20213497().m_69521290().m_50076801()
    }.getOrNull()?.takeIf { it.isNotBlank() && it != "0" }

    fun HttpRequestBuilder.authorize(token: String) {
        accept(ContentType.Application.Json)
        header("Authorization", "Bearer $token")
    }
}
