/*
 * Measures an Ogg Vorbis byte array without decoding any audio. It pages the stream with JOrbis,
 * reads the three headers and checks rate and channels from the first. It then counts samples from
 * audio packet block sizes and tracks the last granule position. The result, a sample count or -1,
 * is what the library stores and what pcmBytes uses to size decode buffers, clamped to maxSamples.
 */
package org.melmevik.polyplus.client.cosmetics.render

import com.jcraft.jogg.Packet
import com.jcraft.jogg.Page
import com.jcraft.jogg.StreamState
import com.jcraft.jogg.SyncState
import com.jcraft.jorbis.Comment
import com.jcraft.jorbis.Info

/**
 * Limits on cosmetic sound files: Ogg Vorbis of at most [MAX_SECONDS] seconds, [MAX_RATE] Hz
 * and [MAX_CHANNELS] channels.
 *
 * Length is the stream's own count, taken from its granule positions and checked against the
 * audio packets actually present.
 */
object CosmeticSoundLimits {
    const val MAX_SECONDS = 3

    /** Highest sample rate accepted. */
    const val MAX_RATE = 96_000
    const val MAX_CHANNELS = 2

    /** How far the counted packet samples may run over the limit before a stream is rejected. */
    const val PADDING_SLACK = 8192L

    /** Whether a sample rate and channel count are within [MAX_RATE] and [MAX_CHANNELS]. */
    fun fits(rate: Int, channels: Int) = rate in 1..MAX_RATE && channels in 1..MAX_CHANNELS

    /** The most samples an accepted stream of [rate] can hold. */
    fun maxSamples(rate: Int) = rate.toLong() * MAX_SECONDS

    /** Bytes of PCM16 for [samples] samples of [channels] channels, clamped to [maxSamples]. */
    fun pcmBytes(samples: Long, rate: Int, channels: Int): Int =
        (samples.coerceIn(0, maxSamples(rate)) * channels * 2).toInt()

    /**
     * The number of samples in an Ogg Vorbis stream if it is valid and within the limits,
     * or -1 otherwise. Reads the stream's own granule positions.
     */
    fun samples(bytes: ByteArray): Long = try {
        // Any exception from JOrbis on malformed data is caught below and yields -1; each
        // return@run leaves with -1 directly.
        run {
            val sync = SyncState()
            val stream = StreamState()
            val page = Page()
            val packet = Packet()
            val info = Info()
            val comment = Comment()
            sync.init(); info.init(); comment.init()

            // The whole array goes to the sync state in one write, so pageout can then walk every
            // page in it.
            val at = sync.buffer(bytes.size)
            System.arraycopy(bytes, 0, sync.data, at, bytes.size)
            sync.wrote(bytes.size)

            var headers = 0
            var started = false
            var previous = 0
            // Samples counted from the audio packets' block sizes.
            var samples = 0L
            // The last granule position seen; it may only grow.
            var granule = 0L
            // The most samples the header's rate allows.
            var limit = 0L

            pages@ while (true) {
                val paged = sync.pageout(page)
                if (paged == 0) break@pages
                // A negative pageout means bytes were skipped while finding the next page
                // boundary; the loop keeps searching.
                if (paged < 0) continue  // bytes skipped between pages
                if (!started) {
                    // The stream state takes the serial number of the first page found.
                    stream.init(page.serialno())
                    started = true
                }
                if (stream.pagein(page) < 0) return@run -1L
                val position = page.granulepos()
                // A position of -1 means the page carries none, so it doesn't update granule.
                if (position != -1L) {
                    if (position < granule) return@run -1L  // granule positions must not go back
                    granule = position
                }
                while (true) {
                    val out = stream.packetout(packet)
                    if (out == 0) break
                    if (out < 0) return@run -1L
                    if (headers < 3) {
                        // The first three packets must parse as headers, or the stream is
                        // rejected.
                        if (info.synthesis_headerin(comment, packet) < 0) return@run -1L
                        // Checked as soon as the identification header is in, so [maxSamples]
                        // never sees an unsupported format.
                        if (++headers == 1) {
                            if (!fits(info.rate, info.channels)) return@run -1L
                            // For 44100 Hz the limit is 132300 samples.
                            limit = maxSamples(info.rate)
                        }
                        continue
                    }
                    // After the three headers every packet is audio; only its block size is used.
                    val size = info.blocksize(packet)
                    // Example: a 256 block after a 2048 block adds 512 + 64 = 576 samples.
                    if (size > 0) {
                        // Consecutive blocks overlap, giving previous/4 + size/4 samples;
                        // the first audio packet gives none.
                        if (previous > 0) samples += (previous / 4 + size / 4)
                        previous = size
                        // Checked per packet, so an overlong stream stops early; the count may
                        // exceed the limit by up to PADDING_SLACK, 140492 at 44100 Hz, because the
                        // final granule, not this count, is returned.
                        if (samples > limit + PADDING_SLACK) return@run -1L
                    }
                }
            }

            // No audio, or a granule beyond the counted packets or the limit, is rejected.
            if (headers == 3 && granule in 1..samples && granule <= limit) granule else -1L
        }
    } catch (e: Exception) {
        -1L
    }
}
