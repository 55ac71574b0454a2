// Stand-in for authlib's session service (Mojang's account library, not served by a registry): reads
// a profile's "textures" property (base64 JSON) and fetches profiles from the session server, which
// the `polyplus.sessionserver.url` setting points at (Mojang's by default), and joins servers there.
package com.mojang.authlib.minecraft

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.authlib.GameProfile
import com.mojang.authlib.exceptions.AuthenticationException
import com.mojang.authlib.exceptions.InvalidCredentialsException
import com.mojang.authlib.properties.Property
import com.mojang.authlib.properties.PropertyMap
import com.mojang.authlib.yggdrasil.ProfileResult
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.UUID

class MinecraftSessionService {
    private val http = HttpClient.newHttpClient()

    /** The skin [profile]'s textures property names; none when it has no readable one. */
    fun getTextures(profile: GameProfile): MinecraftProfileTextures {
        val property = profile.properties().get("textures").firstOrNull() ?: return MinecraftProfileTextures(null)
        val textures = runCatching {
            JsonParser.parseString(String(Base64.getDecoder().decode(property.value()))).asJsonObject.getAsJsonObject("textures")
        }.getOrNull() ?: return MinecraftProfileTextures(null)
        return MinecraftProfileTextures(texture(textures.getAsJsonObject("SKIN")))
    }

    /** The profile the session server has for [id] (with its signed properties when [requireSecure]); null when it has none. */
    fun fetchProfile(id: UUID, requireSecure: Boolean): ProfileResult? {
        val request = HttpRequest.newBuilder(URI("${base()}/session/minecraft/profile/${id.toString().replace("-", "")}?unsigned=${!requireSecure}")).GET().build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200) return null
        val json = JsonParser.parseString(response.body()).asJsonObject
        val properties = PropertyMap()
        json.getAsJsonArray("properties")?.forEach { element ->
            val property = element.asJsonObject
            val name = property.get("name").asString
            properties.put(name, Property(name, property.get("value").asString, property.get("signature")?.asString))
        }
        return ProfileResult(GameProfile(id, json.get("name").asString, properties))
    }

    /**
     * Tells the session server that [profileId], signed in with [accessToken], joins the server known
     * by [serverId]; a 403 means the session was refused.
     */
    fun joinServer(profileId: UUID, accessToken: String, serverId: String) {
        val body = JsonObject().apply {
            addProperty("accessToken", accessToken)
            addProperty("selectedProfile", profileId.toString().replace("-", ""))
            addProperty("serverId", serverId)
        }
        val request = HttpRequest.newBuilder(URI("${base()}/session/minecraft/join"))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build()
        val status = http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode()
        if (status == 403) throw InvalidCredentialsException("The session server refused the session")
        if (status !in 200..299) throw AuthenticationException("The session server answered $status")
    }

    private fun base(): String = System.getProperty("polyplus.sessionserver.url", "https://sessionserver.mojang.com").trimEnd('/')

    private fun texture(entry: JsonObject?): MinecraftProfileTexture? {
        val url = entry?.get("url")?.asString ?: return null
        val metadata = entry.getAsJsonObject("metadata")?.entrySet()?.associate { it.key to it.value.asString }.orEmpty()
        return MinecraftProfileTexture(url, metadata)
    }
}
