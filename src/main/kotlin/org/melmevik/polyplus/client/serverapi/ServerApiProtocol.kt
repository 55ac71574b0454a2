/*
 * Encodes the client's hello and decodes the server's packets. Each packet is a VarInt id followed
 * by VarInts and UTF-8 strings that carry a length prefix. Reader consumes fields in the order
 * Writer produces them. Ids are numbered per direction, so 0 means hello going out and welcome
 * coming in.
 */
package org.melmevik.polyplus.client.serverapi

import java.io.ByteArrayOutputStream

object ServerApiProtocol {

    const val NAMESPACE = "oneclient"
    const val PATH = "api"
    const val CHANNEL = "$NAMESPACE:$PATH"

    const val VERSION = 1

    private const val SERVERBOUND_HELLO = 0x00

    private const val CLIENTBOUND_WELCOME = 0x00
    private const val CLIENTBOUND_LOBBY_SCENES = 0x01

    enum class ScenePolicy {
        /** No known policy was received from the server. */
        UNSET,
        ALLOW,
        DENY;

        companion object {
            /**
             * Maps by ordinal, so 1 gives ALLOW and 2 gives DENY. Any other value, including a
             * negative one, gives UNSET.
             */
            fun fromWire(value: Int) = entries.getOrElse(value) { UNSET }
        }
    }

    sealed interface Clientbound

    data class Welcome(val protocolVersion: Int, val serverApiVersion: String) : Clientbound

    data class LobbyScenes(val policy: ScenePolicy) : Clientbound

    fun encodeHello(clientVersion: String, minecraftVersion: String): ByteArray =
        Writer().varInt(SERVERBOUND_HELLO)
            .varInt(VERSION)
            .string(clientVersion)
            .string(minecraftVersion)
            .bytes()

    fun decode(data: ByteArray): Clientbound? {
        val reader = Reader(data)
        return when (reader.varInt()) {
            // Kotlin evaluates arguments left to right, so the version VarInt is read before the
            // string, matching wire order.
            CLIENTBOUND_WELCOME -> Welcome(reader.varInt(), reader.string())
            CLIENTBOUND_LOBBY_SCENES -> LobbyScenes(ScenePolicy.fromWire(reader.varInt()))
            // Unknown packet id: ignored.
            else -> null
        }
    }

    private class Writer {
        private val out = ByteArrayOutputStream()

        fun varInt(value: Int) = apply {
            var remaining = value
            // Writes 7 bits per byte, low bits first, with the high bit meaning more follows. For
            // example, 300 becomes 0xAC then 0x02. Because of ushr, a negative value ends after
            // five bytes.
            while (remaining and 0x7F.inv() != 0) {
                out.write((remaining and 0x7F) or 0x80)
                remaining = remaining ushr 7
            }
            out.write(remaining)
        }

        fun string(value: String) = apply {
            val encoded = value.toByteArray(Charsets.UTF_8)
            varInt(encoded.size)
            out.write(encoded)
        }

        fun bytes(): ByteArray = out.toByteArray()
    }

    private class Reader(private val data: ByteArray) {
        private var position = 0

        fun varInt(): Int {
            var value = 0
            for (shift in 0..28 step 7) {
                val byte = read()
                value = value or ((byte and 0x7F) shl shift)
                if (byte and 0x80 == 0) return value
            }
            throw IllegalArgumentException("VarInt is too long")
        }

        fun string(): String {
            val length = varInt()
            return when {
                // Rejects negative lengths, lengths over 256, and lengths beyond the bytes left.
                // For example, a length of 10 with 4 bytes remaining throws.
                length !in 0..MAX_STRING_BYTES || length > data.size - position ->
                    throw IllegalArgumentException("Bad string length $length")
                else -> String(data, position, length, Charsets.UTF_8).also { position += length }
            }
        }

        private fun read(): Int {
            if (position >= data.size) throw IllegalArgumentException("Unexpected end of packet")
            // The mask keeps the byte's sign from spilling into the VarInt bits.
            return data[position++].toInt() and 0xFF
        }
    }

    private const val MAX_STRING_BYTES = 256
}
