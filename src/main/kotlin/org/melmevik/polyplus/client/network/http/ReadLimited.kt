package org.melmevik.polyplus.client.network.http

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream

/** Reads the whole channel, or returns null as soon as it holds more than [maxBytes]. */
suspend fun ByteReadChannel.readLimited(maxBytes: Long): ByteArray? {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = readAvailable(buffer, 0, buffer.size)
        if (read < 0) return out.toByteArray()
        if (out.size() + read > maxBytes) return null
        out.write(buffer, 0, read)
    }
}
