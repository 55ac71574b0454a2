package org.melmevik.polyplus.client.party

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.lwjgl.openal.AL10
import org.lwjgl.openal.ALC10
import org.lwjgl.openal.ALC11

/** Streams the microphone through OpenAL capture, opening the selected device by name. */
internal class OpenAlCapture(
    private val device: String,
    private val gain: () -> Float,
    private val onFrame: (ShortArray, Float) -> Unit,
) : VoiceStream {
    private val logger: Logger = LogManager.getLogger()
    @Volatile
    private var running = false

    override fun start(): Boolean {
        // Only pass a name OpenAL lists; a blank or unknown selection falls back to the default device.
        val name = device.takeIf { it.isNotBlank() && it in OpenAlDevices.inputs() }
        val handle = try {
            // 7680 samples is eight 960-sample frames, about 160ms at 48000 Hz; a zero handle
            // means the open failed.
            ALC11.alcCaptureOpenDevice(name, 48000, AL10.AL_FORMAT_MONO16, 7680)
                .takeIf { it != 0L }
        } catch (throwable: Throwable) {
            logger.warn("OpenAL could not open the microphone", throwable)
            null
        } ?: return false

        try {
            ALC11.alcCaptureStart(handle)
        } catch (throwable: Throwable) {
            logger.warn("OpenAL could not start the microphone", throwable)
            // Close the opened device so a failed start does not leave it held.
            ALC11.alcCaptureCloseDevice(handle)
            return false
        }

        running = true
        Thread(
            {
                try {
                    // ALC_CAPTURE_SAMPLES counts samples, not bytes.
                    loop(
                        { ALC10.alcGetInteger(handle, ALC11.ALC_CAPTURE_SAMPLES) },
                        { ALC11.alcCaptureSamples(handle, it, 960) },
                    )
                } catch (throwable: Throwable) {
                    // A broken device must not take the game down with it.
                }
                // running still true here means the loop ended without stop(), so it is a failure.
                val died = running
                running = false
                try {
                    ALC11.alcCaptureStop(handle)
                } catch (ignored: Throwable) {
                }
                try {
                    ALC11.alcCaptureCloseDevice(handle)
                } catch (ignored: Throwable) {
                }
                // Only report a failure when the stream was not stopped on purpose.
                if (died) PartyVoice.onCaptureFailed()
            },
            "polyplus-party-mic",
        ).apply { isDaemon = true; start() }
        logger.info("Party voice microphone: OpenAL ({})", name ?: "default")
        return true
    }

    override fun stop() {
        // The capture thread closes the device on its own when it sees this.
        running = false
    }

    /** Reads whole frames as they arrive, polling until a full frame is available. */
    private fun loop(available: () -> Int, read: (ByteBuffer) -> Unit) {
        // Native byte order because OpenAL writes samples in platform order; 1920 bytes hold 960
        // 16-bit samples.
        val buffer = ByteBuffer.allocateDirect(1920).order(ByteOrder.nativeOrder())
        val raw = ShortArray(960)
        while (running) {
            val captured = try {
                available()
            } catch (throwable: Throwable) {
                -1
            }
            // A negative count means the device failed, so stop instead of spinning.
            if (captured < 0) return
            // Only whole frames are read, so the 960-sample request never exceeds what is
            // captured.
            if (captured < 960) {
                Thread.sleep(POLL_MS)
                continue
            }
            buffer.clear()
            read(buffer)
            // asShortBuffer starts at the current position, so it must be back at 0.
            buffer.rewind()
            buffer.asShortBuffer().get(raw)
            // raw is reused, so every frame delivered shares this array.
            PartyAudio.deliver(raw, gain(), onFrame)
        }
    }

    private companion object {
        /** Frames of headroom in the capture buffer, about 160ms. */
        const val BUFFERED_FRAMES = 8

        /** Wait between polls while less than a frame is captured. */
        const val POLL_MS = 5L
    }
}
