/*
 * Builds a mono AudioFormat and converts interleaved 16-bit stereo samples to mono, keeping the
 * same byte order.
 */
package org.melmevik.polyplus.client.cosmetics.render

import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioFormat

/** Downmixes 16-bit stereo PCM to mono. */
internal object StereoDownmix {
    /**
     * The frame size becomes one sample, so 16 bits give 2 bytes.
     */
    fun format(format: AudioFormat) = AudioFormat(
        format.encoding, format.sampleRate, format.sampleSizeInBits, 1, format.sampleSizeInBits / 8,
        format.frameRate, format.isBigEndian
    )

    fun applies(format: AudioFormat) = format.channels == 2 && format.sampleSizeInBits == 16

    /** Averages each left/right pair of 16-bit samples into one mono sample. */
    fun pcm16(stereo: ByteBuffer, bigEndian: Boolean): ByteBuffer {
        val order = if (bigEndian) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN
        // duplicate() leaves the caller's position unchanged; a trailing partial frame is ignored.
        val input = stereo.duplicate().order(order)
        val frames = input.remaining() / 4 // 2 channels * 2 bytes
        val mono = ByteBuffer.allocateDirect(frames * 2).order(order)
        repeat(frames) {
            val left = input.getShort()
            val right = input.getShort()
            // The sum is an Int, so it cannot overflow: -32768 + -32768 = -65536, which shifts to
            // -32768.
            mono.putShort(((left + right) shr 1).toShort())
        }
        mono.flip()
        return mono
    }
}
