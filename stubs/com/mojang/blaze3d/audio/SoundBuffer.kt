// Stand-in for blaze3d's OpenAL sound buffer (host class, not rebuilt; no audio device here): the PCM data
// and its format, until discarded.
package com.mojang.blaze3d.audio

import java.nio.ByteBuffer
import javax.sound.sampled.AudioFormat

class SoundBuffer(private var data: ByteBuffer?, val format: AudioFormat) {
    fun isDiscarded(): Boolean = data == null

    fun discardAlBuffer() {
        data = null
    }

    /** Intermediary name of [discardAlBuffer]. */
    fun method_19687() = discardAlBuffer()
}
