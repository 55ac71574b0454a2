package org.melmevik.polyplus.client.party

import io.github.jaredmdobson.concentus.OpusDecoder
import java.util.concurrent.LinkedBlockingQueue

/** Reassembles out-of-order voice packets into a steady stream of decoded frames. */
internal class JitterBuffer {
    /**
     * offer on this bounded queue drops a packet once MAX_INBOUND are waiting, instead of blocking
     * the caller of push.
     */
    private val inbound = LinkedBlockingQueue<Packet>(MAX_INBOUND)
    private val pending = HashMap<Int, Packet>()
    private val decoder: OpusDecoder = PartyAudio.decoder()
    private val pcm = ShortArray(960)
    private var playing = false
    private var expected = 0
    private var misses = 0
    private var ending = false

    @Volatile
    var lastAudioAt = 0L
        private set

    private class Packet(val seq: Int, val last: Boolean, val data: ByteArray)

    /** Queues a received packet. */
    fun push(seq: Int, last: Boolean, data: ByteArray) {
        inbound.offer(Packet(seq, last, data))
        lastAudioAt = System.currentTimeMillis()
    }

    /** Drops everything, both packets in flight and the reassembled backlog. */
    fun clear() {
        inbound.clear()
        pending.clear()
        playing = false
    }

    /** Returns the next frame to play, or null when silent. */
    fun next(): ShortArray? {
        while (true) {
            val packet = inbound.poll() ?: break
            // Once playing, a packet behind expected is late and discarded, so a slot already
            // played or concealed is never refilled.
            if (playing && behind(packet.seq, expected)) continue
            pending[packet.seq] = packet
        }
        // Nobody will fill the holes, so drop the oldest and keep moving.
        while (pending.size > MAX_PENDING) pending.keys.oldest()?.let { pending.remove(it) }

        if (!playing) {
            // Waits for START_DEPTH packets, unless a last packet has arrived, so a short burst
            // still plays.
            if (pending.size < START_DEPTH && pending.values.none { it.last }) return null
            expected = pending.keys.oldest() ?: return null
            playing = true
            misses = 0
            ending = false
        }

        val packet = pending.remove(expected)
        // Sequence numbers wrap at 16 bits, so 0xFFFF is followed by 0.
        expected = (expected + 1) and 0xFFFF
        val samples = try {
            if (packet != null) {
                misses = 0
                if (packet.last) ending = true
                decoder.decode(packet.data, 0, packet.data.size, pcm, 0, 960, false)
            } else {
                misses++
                if (ending || misses > MAX_CONCEALED) {
                    playing = false
                    return null
                }
                // Null input asks Opus to conceal the lost frame; after a last packet, or beyond
                // MAX_CONCEALED misses in a row, playback stops instead.
                decoder.decode(null, 0, 0, pcm, 0, 960, false)
            }
        } catch (ignored: Throwable) {
            // A failed decode counts as 0 samples, so this slot returns null while expected has
            // already moved past it.
            0
        }
        if (ending && pending.isEmpty() && packet?.last == true) playing = false
        // The same pcm array is returned on every call and overwritten by the next decode.
        return if (samples > 0) pcm else null
    }

    private fun Set<Int>.oldest(): Int? = minWithOrNull(Comparator { a, b ->
        when {
            a == b -> 0
            behind(a, b) -> -1
            else -> 1
        }
    })

    /** True when [a] comes before [b], accounting for the 16-bit wrap. */
    private fun behind(a: Int, b: Int): Boolean {
        // Example: a=0xFFFE, b=1 gives gap 3, so a is behind; a gap of 0x8000 or more counts as
        // ahead.
        val gap = (b - a) and 0xFFFF
        return gap in 1..0x7FFF
    }

    private companion object {
        /** Buffers roughly 60ms before the first frame to survive ordinary jitter. */
        const val START_DEPTH = 3

        /** Upper bound on how far behind playback may fall before holes are skipped. */
        const val MAX_PENDING = 16

        /** Bounded so a burst cannot grow without limit. */
        const val MAX_INBOUND = 100

        /** A packet yields about 20ms of audio, so this is the most we will invent. */
        const val MAX_CONCEALED = 3
    }
}
