// Stand-in for Minecraft's login-phase packet listener (host class, not rebuilt): the connection
// being logged in, the server's entry, and the session join the encryption request makes, sent as
// the game's user to the session server that polyplus.sessionserver.url names.
package net.minecraft.client.multiplayer

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import net.minecraft.client.Minecraft
import net.minecraft.network.Connection
import net.minecraft.network.chat.Component

class ClientHandshakePacketListenerImpl(private val connection: Connection, private val minecraft: Minecraft, private val serverData: ServerData?) {
    /** Joins [serverId] on the session server; null when it took the join, else why the login failed. */
    fun authenticateServer(serverId: String): Component? {
        val user = minecraft.user
        val url = System.getProperty("polyplus.sessionserver.url", "https://sessionserver.mojang.com").trimEnd('/')
        val body = """{"accessToken":"${user.getAccessToken()}","selectedProfile":"${user.getProfileId().toString().replace("-", "")}","serverId":"$serverId"}"""
        val status = try {
            HTTP.send(
                HttpRequest.newBuilder(URI.create("$url/session/minecraft/join")).timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.discarding(),
            ).statusCode()
        } catch (e: java.io.IOException) {
            return failed(Component.translatable("disconnect.loginFailedInfo.serversUnavailable"))
        }
        return when {
            status in 200..299 -> null
            status == 401 || status == 403 -> failed(Component.translatable("disconnect.loginFailedInfo.invalidSession"))
            status == 429 || status >= 500 -> failed(Component.translatable("disconnect.loginFailedInfo.serversUnavailable"))
            else -> failed(Component.literal("HTTP $status"))
        }
    }

    private fun failed(reason: Component): Component = Component.translatable("disconnect.loginFailedInfo", reason)

    private companion object {
        val HTTP: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
    }
}
