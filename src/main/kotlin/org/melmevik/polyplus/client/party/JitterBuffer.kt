/*
 * Turns a jittery, out-of-order stream of 16-bit sequence-numbered Opus packets into one decoded
 * 960-sample frame per next call. push only enqueues, so the network side never touches decode
 * state. next drains the queue into an unordered slots array. It anchors on the oldest held packet
 * once START_DEPTH packets, or a packet marked last, are in hand. From then on it plays the
 * expected sequence number each call, concealing short gaps, until a gap is too long or the phrase
 * ends.
 */
package org.melmevik.polyplus.client.party

import io.github.jaredmdobson.concentus.OpusDecoder
import java.util.concurrent.LinkedBlockingQueue

/**
 * Reorder and pace one remote stream. Packets arrive out of order and on a jittery schedule while
 * playback runs on a steady one; this turns the first into the second.
 *
 * [push] only offers to a queue; everything else happens on whichever single thread calls [next].
 */
class JitterBuffer {
    private companion object {
        /** Start this many frames deep, so every one that follows is budget rather than a stall. */
        const val START_DEPTH = 3
        /** Beyond this the oldest pending frames are dropped. */
        const val MAX_PENDING = 16
        /** Capacity of the inbound queue; further packets are dropped until it is drained. */
        const val MAX_INBOUND = 100
        /** How many consecutive gaps to conceal before calling the speaker stopped. */
        const val MAX_CONCEALED = 3
    }

    private class Packet(val seq: Int, val last: Boolean, val data: ByteArray)

    private val inbound = LinkedBlockingQueue<Packet>(MAX_INBOUND)
    /**
     * Sized for the worst case: up to MAX_PENDING packets left after the last trim, plus a full
     * drain of MAX_INBOUND, plus one.
     */
    private val slots = arrayOfNulls<Packet>(MAX_INBOUND + MAX_PENDING + 1)
    private var count = 0

    private val decoder: OpusDecoder = PartyAudio.decoder()
    private val pcm = ShortArray(960)

    private var playing = false
    /**
     * The 16-bit sequence number the next call will play; it means nothing while playing is false.
     */
    private var expected = 0
    /**
     * Counts consecutive frames with no packet; any received packet resets it.
     */
    private var misses = 0
    /**
     * Set once a packet marked last has been decoded; the next gap then stops playback instead of
     * being concealed.
     */
    private var ending = false

    /** Time of the last [push]. */
    @Volatile
    var lastAudioAt = 0L
        private set

    /** Queues one received packet; dropped if the inbound queue is full. */
    fun push(seq: Int, last: Boolean, data: ByteArray) {
        inbound.offer(Packet(seq, last, data))
        lastAudioAt = System.currentTimeMillis()
    }

    /** Forget everything so the next frame re-anchors. */
    fun clear() {
        inbound.clear()
        // Only the used range is cleared. expected is left as it is because the next anchor
        // overwrites it.
        slots.fill(null, 0, count)
        count = 0
        playing = false
    }

    /**
     * The next frame of this speaker's voice, or null when there is none to give: either they are
     * not talking, or the gap in question is too wide to cover.
     * The buffer is reused, so consume it before the next call.
     */
    fun next(): ShortArray? {
        var packet: Packet?
        while (run { packet = inbound.poll(); packet != null }) {
            val p = packet!!
            // Before anchoring, every packet is kept, since there is no position yet to be late
            // against.
            if (playing && behind(p.seq, expected)) continue // too late to be worth playing
            put(p)
        }
        // Trimming happens after the drain, so a burst can briefly exceed MAX_PENDING inside
        // slots.
        while (count > MAX_PENDING) removeAt(oldestIndex())

        if (!playing) {
            // Anchor on whatever is oldest in hand.
            if (count < START_DEPTH && !anyLast()) return null
            val oldest = oldestIndex().takeIf { it >= 0 } ?: return null
            // Playback starts at the oldest packet held, even if earlier ones are still in flight;
            // those are later dropped as behind.
            expected = slots[oldest]!!.seq
            playing = true
            misses = 0
            ending = false
        }

        val found = indexOf(expected)
        val p = if (found >= 0) slots[found] else null
        if (found >= 0) removeAt(found)
        // expected advances whether or not the packet was found, wrapping from 65535 to 0.
        expected = (expected + 1) and 0xffff

        val decoded = try {
            if (p != null) {
                misses = 0
                if (p.last) ending = true
                decoder.decode(p.data, 0, p.data.size, pcm, 0, 960, false)
            } else {
                // With MAX_CONCEALED at 3, three consecutive gaps are concealed and the fourth
                // stops playback.
                misses++
                if (ending || misses > MAX_CONCEALED) {
                    playing = false
                    return null
                }
                // Packet-loss concealment: let the decoder fill the gap.
                decoder.decode(null, 0, 0, pcm, 0, 960, false)
            }
        } catch (e: Exception) {
            // A decode error yields 0, so this call returns null, but expected has already
            // advanced past the frame.
            0
        }

        // The phrase's final frame has just played and nothing is queued: stop until the next anchor.
        if (ending && count == 0 && p != null && p.last) playing = false
        // The shared pcm buffer is returned only when the decoder produced samples.
        return pcm.takeIf { decoded > 0 }
    }

    private fun put(p: Packet) {
        // A duplicate sequence number replaces the held packet rather than taking a second slot.
        indexOf(p.seq).let { i ->
            if (i >= 0) slots[i] = p else { slots[count] = p; count++ }
        }
    }

    private fun indexOf(seq: Int): Int {
        for (i in 0 until count) if (slots[i]!!.seq == seq) return i
        return -1
    }

    private fun anyLast(): Boolean {
        for (i in 0 until count) if (slots[i]!!.last) return true
        return false
    }

    private fun removeAt(index: Int) {
        // Removal moves the last packet into the hole, so slots has no order. Lookups scan
        // linearly and do not depend on one.
        count--
        slots[index] = slots[count]
        slots[count] = null
    }

    private fun oldestIndex(): Int {
        if (count == 0) return -1
        var best = 0
        for (i in 1 until count) {
            // Ties are skipped, and wraparound is handled by behind. Between 65535 and 2, 65535
            // counts as older.
            if (slots[i]!!.seq != slots[best]!!.seq && !behind(slots[best]!!.seq, slots[i]!!.seq)) best = i
        }
        return best
    }

    /** Is wrapping 16-bit sequence [a] earlier than [b]. */
    private fun behind(a: Int, b: Int): Boolean {
        // behind(10, 12) gives d = 2, so true; behind(12, 10) gives d = 65534, so false. Equal
        // values give 0, so false.
        val d = (b - a) and 0xffff
        return d in 1..32767
    }
}
