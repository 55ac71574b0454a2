/*
 * Captures the microphone through an OpenAL capture device (48 kHz, mono, 16-bit) on a daemon
 * thread. The thread polls until 960 samples are buffered, reads them into a direct buffer and
 * passes them to `PartyAudio.deliver`. The thread alone owns the device handle, and on exit it
 * always stops and closes it. `PartyVoice.onCaptureFailed()` is called only when the loop ended
 * while `running` was still set.
 */
package org.melmevik.polyplus.client.party

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.apache.logging.log4j.LogManager
import org.lwjgl.openal.AL10
import org.lwjgl.openal.ALC10
import org.lwjgl.openal.ALC11

class OpenAlCapture(
    private val device: String,
    private val gain: () -> Float,
    private val onFrame: (ShortArray, Float) -> Unit,
) : VoiceStream {
    private val logger = LogManager.getLogger()

    @Volatile
    private var running = false

    override fun start(): Boolean {
        // A blank or unlisted name becomes null, which opens OpenAL's default capture device.
        val name = device.takeIf { it.isNotBlank() && it in OpenAlDevices.inputs() }
        val handle = runCatching {
            // The device buffer holds 960 × 8 = 7680 samples, eight blocks' worth.
            ALC11.alcCaptureOpenDevice(name, 48000, AL10.AL_FORMAT_MONO16, 960 * BUFFERED_FRAMES)
        }.onFailure {
            logger.warn("OpenAL could not open the microphone", it)
        }.getOrDefault(0L)
        if (handle == 0L) return false

        runCatching { ALC11.alcCaptureStart(handle) }.onFailure {
            logger.warn("OpenAL could not start the microphone", it)
            ALC11.alcCaptureCloseDevice(handle)
            return false
        }

        running = true
        Thread({
            // Exceptions from the loop are swallowed so that the cleanup below always runs.
            runCatching {
                loop(
                    available = { ALC10.alcGetInteger(handle, ALC11.ALC_CAPTURE_SAMPLES) },
                    read = { buffer -> ALC11.alcCaptureSamples(handle, buffer, 960) },
                )
            }
            // True only when the loop ended on its own, for example through a negative count or an
            // exception, rather than through `stop()`.
            val died = running
            running = false
            runCatching { ALC11.alcCaptureStop(handle) }
            runCatching { ALC11.alcCaptureCloseDevice(handle) }
            if (died) PartyVoice.onCaptureFailed()
        }, "polyplus-party-mic").apply {
            isDaemon = true
            start()
        }
        logger.info("Party voice microphone: OpenAL ({})", name ?: "default")
        return true
    }

    private fun loop(available: () -> Int, read: (ByteBuffer) -> Unit) {
        // Native byte order matches how OpenAL writes `AL_FORMAT_MONO16` samples into the buffer.
        val buffer = ByteBuffer.allocateDirect(1920).order(ByteOrder.nativeOrder())
        val samples = ShortArray(960)
        val work = ShortArray(960)
        val shorts = buffer.asShortBuffer()

        while (running) {
            val buffered = runCatching { available() }.getOrDefault(-1)
            if (buffered < 0) return
            // With fewer than one block buffered, the thread sleeps 5 ms and polls again instead
            // of reading a partial block.
            if (buffered < 960) {
                Thread.sleep(POLL_MS)
                continue
            }

            buffer.clear()
            read(buffer)
            buffer.rewind()
            // The short view shares the byte buffer's content; clearing it resets its position, so
            // exactly 960 samples are read from the start.
            shorts.clear()
            shorts.get(samples)
            PartyAudio.deliver(samples, work, gain(), onFrame)
        }
    }

    override fun stop() {
        // Only the flag is cleared; the capture thread sees it on its next pass and closes the
        // device itself.
        running = false
    }

    private companion object {
        const val POLL_MS = 5L
        const val BUFFERED_FRAMES = 8
    }
}
