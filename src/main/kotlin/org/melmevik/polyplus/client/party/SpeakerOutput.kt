/*
 * Opens a stereo output line on the chosen device, or the default line when mixerFor gives no
 * mixer, and feeds it from a daemon thread. Each pass zeroes a frame, lets the callback fill it,
 * packs it into bytes and blocks on write, so the line's buffer paces the loop.
 */
package org.melmevik.polyplus.client.party

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Plays party voice on the user's chosen speaker. Each frame is filled by [next] and written to
 * the output line.
 */
class SpeakerOutput(
    private val device: String,
    private val next: (ShortArray) -> Unit,
) : VoiceStream {

    private val logger: Logger = LogManager.getLogger()
    @Volatile private var running = false
    private var line: SourceDataLine? = null

    override fun start(): Boolean {
        val opened = try {
            val info = DataLine.Info(SourceDataLine::class.java, PartyAudio.STEREO)
            val mixer = PartyAudio.mixerFor(device, SourceDataLine::class.java, PartyAudio.STEREO)
            val l = (if (mixer != null) AudioSystem.getMixer(mixer).getLine(info) else AudioSystem.getLine(info)) as SourceDataLine
            // The 15360-byte buffer holds four frames of 3840 bytes each.
            l.open(PartyAudio.STEREO, 15360)
            l.start()
            l
        } catch (t: Throwable) {
            logger.warn("Could not open the speaker", t)
            return false
        }
        line = opened
        running = true
        Thread({ loop(opened) }, "polyplus-party-speaker").apply { isDaemon = true; start() }
        return true
    }

    private fun loop(source: SourceDataLine) {
        val frame = ShortArray(1920)
        val bytes = ByteArray(frame.size * 2)
        while (running) {
            frame.fill(0)
            // A failing callback is logged, and the frame is still written.
            runCatching { next(frame) }.onFailure { logger.warn("Party voice mixer failed", it) }
            // 16-bit little-endian PCM
            for (i in frame.indices) {
                // Low byte comes first: -2 (0xFFFE) becomes 0xFE, then 0xFF.
                bytes[i * 2] = frame[i].toByte()
                bytes[i * 2 + 1] = (frame[i].toInt() shr 8).toByte()
            }
            // A failed write ends the thread.
            if (runCatching { source.write(bytes, 0, bytes.size) }.isFailure) break
        }
    }

    override fun stop() {
        // Clearing the flag lets the loop exit after its current pass.
        running = false
        line?.let { runCatching { it.stop() }; runCatching { it.close() } }
        line = null
    }
}
