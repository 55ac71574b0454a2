/*
 * Captures microphone audio through a Java Sound `TargetDataLine` and feeds it, one fixed-size
 * block at a time, to `PartyAudio.deliver` along with the current gain and the `onFrame` callback.
 * `start()` opens and starts the line, then hands it to a daemon thread running `loop`. `stop()`
 * clears `running` and then stops and closes the shared line. When a read fails while capture is
 * still running, the loop clears the flag itself and reports `PartyVoice.onCaptureFailed()` once.
 */
package org.melmevik.polyplus.client.party

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine
import org.apache.logging.log4j.LogManager

class MicCapture(
    private val device: String,
    private val gain: () -> Float,
    private val onFrame: (ShortArray, Float) -> Unit,
) : VoiceStream {
    private val logger = LogManager.getLogger()

    /**
     * Volatile because `stop()` writes it from the caller's thread, the capture thread reads it,
     * and the capture thread also clears it on failure.
     */
    @Volatile
    private var running = false
    private var thread: Thread? = null
    private var line: TargetDataLine? = null

    override fun start(): Boolean {
        val opened = runCatching {
            val format = DataLine.Info(TargetDataLine::class.java, PartyAudio.MONO)
            // When `mixerFor` yields null, the system default line for the format is used instead.
            val mixer = PartyAudio.mixerFor(device, TargetDataLine::class.java, PartyAudio.MONO)
            val target = (if (mixer != null) AudioSystem.getMixer(mixer).getLine(format)
            else AudioSystem.getLine(format)) as TargetDataLine
            // The 7680-byte internal buffer holds four of the 1920-byte blocks the loop reads.
            target.open(PartyAudio.MONO, 7680)
            target.start()
            target
        }.getOrElse {
            logger.warn("Could not open the microphone", it)
            return false
        }
        line = opened
        running = true
        thread = Thread({ loop(opened) }, "polyplus-party-mic").apply {
            isDaemon = true
            start()
        }
        return true
    }

    private fun loop(target: TargetDataLine) {
        // 1920 bytes hold 960 two-byte samples; all three buffers are reused for every block.
        val bytes = ByteArray(1920)
        val samples = ShortArray(960)
        val work = ShortArray(960)
        while (running) {
            var filled = 0
            while (filled < bytes.size && running) {
                // A thrown exception is treated the same as a negative count.
                val read = runCatching { target.read(bytes, filled, bytes.size - filled) }.getOrDefault(-1)
                if (read < 0) {
                    // If `stop()` has already cleared `running`, the failure counts as a normal
                    // shutdown and is not reported.
                    if (running) {
                        running = false
                        PartyVoice.onCaptureFailed()
                    }
                    return
                }
                filled += read
            }
            // A partly filled block left by a stop is dropped.
            if (!running) return

            // Little-endian 16-bit PCM
            for (i in samples.indices) {
                // Example: bytes 0x34 then 0x12 give 0x1234 = 4660; the high byte keeps its sign,
                // so 0xFF 0xFF gives -1.
                val low = bytes[i * 2].toInt() and 0xFF
                val high = bytes[i * 2 + 1].toInt()
                samples[i] = ((high shl 8) or low).toShort()
            }
            PartyAudio.deliver(samples, work, gain(), onFrame)
        }
    }

    override fun stop() {
        // The flag is cleared before the line is closed; each close step is wrapped so that a
        // failing `stop()` still runs `close()`.
        running = false
        line?.let {
            runCatching { it.stop() }
            runCatching { it.close() }
        }
        line = null
        thread = null
    }
}
