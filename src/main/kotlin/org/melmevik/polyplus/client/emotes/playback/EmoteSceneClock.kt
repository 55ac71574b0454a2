/*
 * Produces one shared scene time from several wearers' per-frame calls to at. It keeps a small
 * active set of wearer ids with their last-seen real times. Each call first absorbs render stalls,
 * then expires idle wearers, records the caller, and converts the caller's wanted time through a
 * scene-wide shift. The shift stays fixed while the set is non-empty, so all wearers agree on one
 * timeline, and it is re-chosen only when the set was empty. The last returned time feeds both the
 * re-anchoring and the small-rewind clamp.
 */
package org.melmevik.polyplus.client.emotes.playback

/**
 * Shared, wearer-independent timeline for an emote scene played by several wearers.
 *
 * Each wearer's [EmoteController] clock is kept per wearer, so it can't be shared;
 * this clock is the shared reference.
 *
 * It follows whichever wearer was active most recently. Once the active set has been
 * empty for longer than [IDLE_SECONDS], the next call is a fresh scene and is anchored
 * so it does not start before the last returned time.
 */
internal class EmoteSceneClock {
    // wearer -> last-seen real time, only for the currently-active set,
    // kept in plain parallel arrays.
    private var ids = LongArray(INITIAL_WEARERS)
    private var seenAt = DoubleArray(INITIAL_WEARERS)
    /**
     * Number of live entries; slots at and beyond count in ids and seenAt hold stale values.
     */
    private var count = 0
    private var shift = 0.0 // shift applied on top of the caller's own shift (seconds)
    private var last = Double.NaN // last returned time, for the monotonic floor
    private var lastReal = Double.NaN // last call's real time, to detect render pauses

    /**
     * Returns the shared time for [wearer] this frame.
     *
     * [wanted] is the caller's own frame time, [shift] is the caller's own offset and
     * [real] is the current real time in seconds.
     */
    fun at(wearer: Long, wanted: Double, shift: Double, real: Double): Double {
        // A gap longer than IDLE_SECONDS for a wearer we already track is treated as a
        // render stall: move every last-seen time forward by it so the stall does not
        // expire the active set.
        val gap = real - lastReal
        // On the very first call lastReal is NaN, so the gap comparison is false and nothing
        // shifts.
        if (gap > IDLE_SECONDS && indexOf(wearer) >= 0) {
            for (i in 0 until count) {
                seenAt[i] += gap
            }
        }
        lastReal = real
        expire(real)
        // Checked after expire and before mark, so it is true only when every earlier wearer has
        // timed out or been forgotten.
        val fresh = count == 0
        mark(wearer, real)
        // The first call takes the caller's shift; a fresh scene re-anchors so it does
        // not start before the last returned time; otherwise the shift stays fixed.
        val base = wanted - shift
        // Example: last is 10 and a fresh scene arrives with wanted 3 and shift 0, so base is 3,
        // the shift becomes max(0, 10 - 3) = 7 and the returned time is 10.
        this.shift = if (last.isNaN()) shift else if (fresh) maxOf(shift, last - base) else this.shift
        // Small backward jumps (e.g. at a wearer handoff) are clamped to the last time.
        var time = wanted + (this.shift - shift)
        // Example: last 5.2 and time 5.0 returns 5.2, but time 3.0 is 2.2 seconds back and is
        // returned as is.
        if (time < last && last - time <= REWIND_SECONDS) {
            time = last
        }
        last = time
        return time
    }

    /** Drops [wearer] from the active set. */
    fun forget(wearer: Long) {
        val at = indexOf(wearer)
        if (at >= 0) removeAt(at)
    }

    // Drop wearers unseen for longer than IDLE_SECONDS.
    private fun expire(real: Double) {
        var i = 0
        while (i < count) {
            if (real - seenAt[i] > IDLE_SECONDS) {
                removeAt(i)
            } else {
                i++
            }
        }
    }

    private fun mark(wearer: Long, real: Double) {
        val at = indexOf(wearer)
        if (at >= 0) {
            seenAt[at] = real
            return
        }
        if (count == ids.size) {
            ids = ids.copyOf(count * 2)
            seenAt = seenAt.copyOf(count * 2)
        }
        ids[count] = wearer
        seenAt[count] = real
        count++
    }

    private fun indexOf(wearer: Long): Int {
        for (i in 0 until count) if (ids[i] == wearer) return i
        return -1
    }

    // Swap-remove: order doesn't matter for an unordered set.
    private fun removeAt(at: Int) {
        count--
        ids[at] = ids[count]
        seenAt[at] = seenAt[count]
    }

    private companion object {
        const val INITIAL_WEARERS = 4

        // Seconds a wearer may go unseen before it is treated as gone.
        const val IDLE_SECONDS = 1.0

        // Largest backward jump that is clamped to the last returned time.
        const val REWIND_SECONDS = 1.0
    }
}
