// Stand-in for Minecraft's Ogg Vorbis stream (host class, not rebuilt): it reads the stream's format from
// the Vorbis identification header and yields no samples yet (JOrbis, in the pom, is what decoding would
// hand on to).
package net.minecraft.client.sounds

import it.unimi.dsi.fastutil.floats.FloatConsumer
import java.io.IOException
import java.io.InputStream
import javax.sound.sampled.AudioFormat

class JOrbisAudioStream(private val input: InputStream) : AutoCloseable {
    private val format: AudioFormat = readFormat()

    /** 16-bit signed little-endian PCM at the stream's rate and channel count. */
    fun getFormat(): AudioFormat = format

    /** Hands the next decoded samples to [output]; false at the end of the stream. */
    fun readChunk(output: FloatConsumer): Boolean = false

    override fun close() = input.close()

    /** Intermediary names of [getFormat] and [readChunk]. */
    fun method_19719(): AudioFormat = getFormat()
    fun method_59758(output: FloatConsumer): Boolean = readChunk(output)

    private fun readFormat(): AudioFormat {
        val head = input.readNBytes(4096)
        val at = indexOf(head, byteArrayOf(1, 'v'.code.toByte(), 'o'.code.toByte(), 'r'.code.toByte(), 'b'.code.toByte(), 'i'.code.toByte(), 's'.code.toByte()))
        if (!(head.size >= 4 && String(head, 0, 4, Charsets.US_ASCII) == "OggS") || at < 0 || at + 16 > head.size) {
            throw IOException("Not an Ogg Vorbis stream")
        }
        val channels = head[at + 11].toInt() and 0xFF
        val rate = (head[at + 12].toInt() and 0xFF) or ((head[at + 13].toInt() and 0xFF) shl 8) or
            ((head[at + 14].toInt() and 0xFF) shl 16) or ((head[at + 15].toInt() and 0xFF) shl 24)
        return AudioFormat(rate.toFloat(), 16, channels, true, false)
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray): Int {
        outer@ for (i in 0..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}
