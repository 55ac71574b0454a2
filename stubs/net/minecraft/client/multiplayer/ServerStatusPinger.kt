// Stand-in for Minecraft's server status pinger (host class, not rebuilt): asks a server for its
// status over the game's status protocol (handshake, status request, JSON answer) on a plain socket
// and writes the answer into the ServerData; a host that does not resolve or answer throws.
package net.minecraft.client.multiplayer

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import net.minecraft.client.multiplayer.resolver.ServerAddress
import net.minecraft.network.chat.Component
import net.minecraft.server.network.EventLoopGroupHolder

class ServerStatusPinger {
    /** Pings [data] and blocks until it answers; [onPingResult] runs once its status is written. */
    fun pingServer(data: ServerData, onPersistentDataChange: Runnable, onPingResult: Runnable, group: EventLoopGroupHolder) {
        // The parsed host and port go straight to the socket with no SRV record lookup, unlike
        // Minecraft's pinger, which resolves the address first.
        val address = ServerAddress.parseString(data.ip)
        val started = System.currentTimeMillis()
        // Connects and reads on the calling thread, and any socket or parse error propagates to
        // the caller; Minecraft's pinger opens a Netty connection and returns at once, and a
        // dropped connection there writes a cannot-connect motd instead of throwing.
        val json = Socket().use { socket ->
            socket.connect(InetSocketAddress(address.host, address.port), TIMEOUT_MILLIS)
            socket.soTimeout = TIMEOUT_MILLIS
            val out = DataOutputStream(socket.getOutputStream())
            out.write(packet(0) { writeVarInt(PROTOCOL); writeString(address.host); writeShort(address.port); writeVarInt(1) })
            out.write(packet(0) {})
            out.flush()
            val input = DataInputStream(socket.getInputStream())
            readVarInt(input)
            if (readVarInt(input) != 0) throw IOException("unexpected status packet")
            val bytes = ByteArray(readVarInt(input)).also { input.readFully(it) }
            JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
        }
        // This ping spans the connect and the whole status exchange; Minecraft's pinger instead
        // times a separate ping request against its pong.
        data.ping = System.currentTimeMillis() - started
        data.motd = Component.literal(text(json.get("description")))
        json.getAsJsonObject("version")?.let {
            data.version = Component.literal(it.get("name")?.asString ?: "")
            data.protocol = it.get("protocol")?.asInt ?: 0
        }
        json.getAsJsonObject("players")?.let { players ->
            val counts = ServerData.Players(players.get("max")?.asInt ?: 0, players.get("online")?.asInt ?: 0)
            data.players = counts
            data.status = Component.literal("${counts.online()}/${counts.max()}")
            data.playerList = players.getAsJsonArray("sample")?.mapNotNull { (it as? JsonObject)?.get("name")?.asString }?.map { Component.literal(it) } ?: emptyList()
        }
        val icon = json.get("favicon")?.asString?.removePrefix("data:image/png;base64,")?.let { runCatching { Base64.getDecoder().decode(it.replace("\n", "")) }.getOrNull() }
        if (!icon.contentEquals(data.iconBytes)) {
            data.iconBytes = icon
            onPersistentDataChange.run()
        }
        onPingResult.run()
    }

    /** Pings answer synchronously here: nothing is left open between ticks. */
    fun tick() {}

    fun removeAll() {}

    private fun text(element: JsonElement?): String = when {
        element == null || element.isJsonNull -> ""
        element.isJsonPrimitive -> element.asString
        element.isJsonArray -> element.asJsonArray.joinToString("") { text(it) }
        else -> element.asJsonObject.let { (it.get("text")?.asString ?: "") + (it.getAsJsonArray("extra")?.joinToString("") { e -> text(e) } ?: "") }
    }

    private fun packet(id: Int, body: DataOutputStream.() -> Unit): ByteArray {
        val payload = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeVarInt(id); body() } }.toByteArray()
        return ByteArrayOutputStream().also { DataOutputStream(it).apply { writeVarInt(payload.size); write(payload) } }.toByteArray()
    }

    private fun DataOutputStream.writeVarInt(value: Int) {
        var rest = value
        while (rest and 0x7F.inv() != 0) {
            writeByte((rest and 0x7F) or 0x80)
            rest = rest ushr 7
        }
        writeByte(rest)
    }

    private fun DataOutputStream.writeString(text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        writeVarInt(bytes.size)
        write(bytes)
    }

    private fun readVarInt(input: DataInputStream): Int {
        var value = 0
        for (shift in 0 until 35 step 7) {
            val b = input.readUnsignedByte()
            value = value or ((b and 0x7F) shl shift)
            if (b and 0x80 == 0) return value
        }
        throw IOException("VarInt too long")
    }

    companion object {
        private const val TIMEOUT_MILLIS = 5000
        private val PROTOCOL = net.minecraft.SharedConstants.getCurrentVersion().protocolVersion()
    }
}
