/*
 * Reads the session access token from the client and adds it to ktor requests as a Bearer
 * Authorization header with a JSON Accept header; it also holds the profile endpoint URL.
 */
package org.melmevik.polyplus.client.cosmetics

import net.minecraft.class_310

import org.melmevik.polyplus.libs.ktor.client.request.HttpRequestBuilder
import org.melmevik.polyplus.libs.ktor.client.request.accept
import org.melmevik.polyplus.libs.ktor.client.request.header
import org.melmevik.polyplus.libs.ktor.http.ContentType

object MojangAuth {
    /** The session access token, or null when it is missing, blank or "0". */
    fun accessToken(): String? {
        // runCatching turns any exception from the client lookup into null, so callers only ever
        // handle a null token.
        val token = runCatching { class_310.method_1551().method_1548().method_1674() }.getOrNull()
        return token?.takeIf { it.isNotBlank() && it != "0" }
    }

    fun HttpRequestBuilder.authorize(token: String) {
        accept(ContentType.Application.Json)
        header("Authorization", "Bearer $token")
    }

    const val PROFILE_URL = "https://api.minecraftservices.com/minecraft/profile"
}
