/*
 * Builds and parses the binary messages exchanged on the oneclient:api channel. Each message
 * starts with a VarInt packet id, followed by fields written through Writer or read through
 * Reader. A reader keeps one cursor per message, so fields must be read in the order they were
 * written. The only outgoing message is the hello, which carries the protocol version and two
 * strings. Incoming bytes become Welcome or LobbyScenes, or null for an unknown id, while
 * malformed data throws IllegalArgumentException.
 */
package org.melmevik.polyplus.client.serverapi

import java.io.ByteArrayOutputStream

internal object ServerApiProtocol {
    const val NAMESPACE = "oneclient"
    const val PATH = "api"
    const val CHANNEL = "$NAMESPACE:$PATH"

    const val VERSION = 1

    private const val SERVERBOUND_HELLO = 0x00

    private const val CLIENTBOUND_WELCOME = 0x00
    private const val CLIENTBOUND_LOBBY_SCENES = 0x01

    private const val MAX_STRING_BYTES = 256

    fun encodeHello(clientVersion: String, minecraftVersion: String): ByteArray =
        Writer()
            .varInt(SERVERBOUND_HELLO)
            .varInt(VERSION)
            .string(clientVersion)
            .string(minecraftVersion)
            .bytes()

    fun decode(data: ByteArray): Clientbound? {
        val reader = Reader(data)
        return when (reader.varInt()) {
            CLIENTBOUND_WELCOME -> Welcome(
                protocolVersion = reader.varInt(),
                serverApiVersion = reader.string(),
            )
            CLIENTBOUND_LOBBY_SCENES -> LobbyScenes(
                policy = ScenePolicy.fromWire(reader.varInt()),
            )
            else -> null
        }
    }

    sealed interface Clientbound

    data class Welcome(
        val protocolVersion: Int,
        val serverApiVersion: String,
    ) : Clientbound

    data class LobbyScenes(val policy: ScenePolicy) : Clientbound

    enum class ScenePolicy {
        UNSET,

        ALLOW,

        DENY;

        companion object {
            // Unknown wire values fall back to UNSET.
            fun fromWire(value: Int): ScenePolicy = entries.getOrElse(value) { UNSET }
        }
    }

    private class Writer {
        private val out = ByteArrayOutputStream()

        /**
         * Writes seven bits per byte, lowest first, and sets the high bit while more bytes follow,
         * so 300 becomes 0xAC 0x02. Because of ushr, negative values always take five bytes.
         */
        fun varInt(value: Int): Writer {
            var remaining = value
            while ((remaining and 0x7F.inv()) != 0) {
                out.write((remaining and 0x7F) or 0x80)
                remaining = remaining ushr 7
            }
            out.write(remaining)
            return this
        }

        fun string(value: String): Writer {
            val encoded = value.toByteArray(Charsets.UTF_8)
            // The length prefix counts UTF-8 bytes, not characters.
            varInt(encoded.size)
            out.write(encoded, 0, encoded.size)
            return this
        }

        fun bytes(): ByteArray = out.toByteArray()
    }

    private class Reader(
        private val data: ByteArray,
    ) {
        private var position = 0

        fun varInt(): Int {
            var value = 0
            // Five bytes carry up to 35 bits, which is enough for any Int. A fifth byte that still
            // has its continuation bit set throws.
            repeat(5) { index ->
                val byte = readByte()
                value = value or ((byte and 0x7F) shl (index * 7))
                if ((byte and 0x80) == 0) return value
            }
            throw IllegalArgumentException("VarInt is too long")
        }

        fun string(): String {
            val length = varInt()
            // Lengths over 256 bytes, or past the end of data, are rejected before any bytes are
            // decoded.
            require(length in 0..MAX_STRING_BYTES && length <= data.size - position) {
                "Bad string length $length"
            }
            return String(data, position, length, Charsets.UTF_8).also { position += length }
        }

        private fun readByte(): Int {
            require(position < data.size) { "Unexpected end of packet" }
            // Masking turns signed bytes into 0..255 so that the 0x80 continuation test works.
            return data[position++].toInt() and 0xFF
        }
    }
}
