/*
 * Captures microphone audio through javax.sound on a daemon thread, filling 1920-byte blocks (960
 * mono 16-bit samples) and handing each as a sample array, with the gain read at that moment, to
 * PartyAudio.deliver. start opens the line on the chosen mixer or the default one. stop clears
 * running and closes the line, and a read that fails while still running ends the loop and calls
 * PartyVoice.onCaptureFailed.
 */
package org.melmevik.polyplus.client.party

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/** Streams the microphone through javax.sound. */
internal class MicCapture(
    private val device: String,
    private val gain: () -> Float,
    private val onFrame: (ShortArray, Float) -> Unit,
) : VoiceStream {
    private val logger: Logger = LogManager.getLogger()
    @Volatile private var running = false
    private var thread: Thread? = null

    private var line: TargetDataLine? = null

    override fun start(): Boolean {
        val opened = try {
            val info = DataLine.Info(TargetDataLine::class.java, PartyAudio.MONO)
            val mixerInfo = PartyAudio.mixerFor(device, TargetDataLine::class.java, PartyAudio.MONO)
            val target = (if (mixerInfo != null) AudioSystem.getMixer(mixerInfo).getLine(info) else AudioSystem.getLine(info))
                as TargetDataLine
            // 7680 bytes holds four 1920-byte blocks of headroom.
            target.open(PartyAudio.MONO, 7680)
            target.start()
            target
        } catch (throwable: Throwable) {
            logger.warn("Could not open the microphone", throwable)
            // Nothing is stored on failure, so a later stop has nothing to close.
            return false
        }
        line = opened
        running = true
        thread = Thread({ loop(opened) }, "polyplus-party-mic").also { it.isDaemon = true; it.start() }
        return true
    }

    override fun stop() {
        // Cleared before closing, so a read that fails because of the close is not reported as a
        // device failure.
        running = false
        line?.let {
            try { it.stop() } catch (ignored: Throwable) {}
            try { it.close() } catch (ignored: Throwable) {}
        }
        line = null
        thread = null
    }

    private fun loop(target: TargetDataLine) {
        val bytes = ByteArray(1920)
        while (running) {
            var read = 0
            // read may return fewer bytes than asked, so keep going until the whole block is full.
            while (read < bytes.size && running) {
                val got = try {
                    target.read(bytes, read, bytes.size - read)
                } catch (throwable: Throwable) {
                    -1
                }
                if (got < 0) {
                    // The device went away while we were running, so report it rather than just vanishing.
                    if (running) {
                        running = false
                        PartyVoice.onCaptureFailed()
                    }
                    return
                }
                read += got
            }
            // A partly filled block is dropped when stopping.
            if (!running) return

            // Little-endian 16-bit PCM to samples.
            val samples = ShortArray(960) { index ->
                (bytes[index * 2].toInt() and 0xFF or (bytes[index * 2 + 1].toInt() shl 8)).toShort()
            }
            // gain is read for each frame, so a changed setting applies from the next block.
            PartyAudio.deliver(samples, gain(), onFrame)
        }
    }
}
