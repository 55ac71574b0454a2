/*
 * Tracks, per wearer and body slot, a pending cosmetic swap and what each slot last drew, so a cue
 * fires only when the awaited cosmetic appears anew after a change. changed arms a target. seen
 * and drawn roll a per-wearer frame record through roll, and drawn consumes the target when the
 * matching cosmetic is drawn. Targets expire after pendingSeconds. A wearer undrawn for longer
 * than windowSeconds loses its baselines in roll and is dropped by prune. A one-entry cache in
 * front of the map is cleared whenever entries are removed.
 */
package org.melmevik.polyplus.client.cosmetics.render

import org.melmevik.polyplus.client.nameplate.engine.LongObjectMap

/** Detects a cosmetic swapping into a body slot so its equip cue can fire. */
class EquipCues(
    private val slots: Int,
    private val windowSeconds: Double = WINDOW_SECONDS,
    private val pendingSeconds: Double = PENDING_SECONDS,
) {
    /**
     * Per-wearer record: drawnFrame and drawnAt are the latest rolled frame and its time, and
     * lastFrame is the frame before it; the arrays are indexed by slot.
     */
    private inner class Wearer {
        var drawnAt: Double = Double.NEGATIVE_INFINITY
        var drawnFrame: Int = NEVER
        var lastFrame: Int = NEVER
        val shown: LongArray = LongArray(slots)
        val shownFrame: IntArray = IntArray(slots) { NEVER }
        val target: IntArray = IntArray(slots) { NONE }
        val since: DoubleArray = DoubleArray(slots)
    }

    private val wearers = LongObjectMap<Wearer>()

    // Arms a pending swap to [target] in [slot]; a null target or a stale wearer disarms it.
    fun changed(wearer: Long, slot: Int, target: Int?, now: Double) {
        if (slot !in 0..<slots) return
        // Only a wearer already created by seen or drawn is updated; an unknown wearer is ignored
        // rather than added.
        val state = wearers.get(wearer) ?: return
        if (target == null || now - state.drawnAt > windowSeconds) {
            state.target[slot] = NONE
            if (target == null) state.shownFrame[slot] = NEVER
            return
        }
        // A slot already showing this cosmetic in the latest drawn frame is not a swap.
        if (state.shownFrame[slot] == state.drawnFrame && cosmeticOf(state.shown[slot]) == target) {
            state.target[slot] = NONE
            return
        }
        state.target[slot] = target
        state.since[slot] = now
    }

    private var cachedId = 0L
    private var cached: Wearer? = null

    // Rolls this wearer's frame record; repeated calls within the same frame do nothing.
    fun seen(wearer: Long, frame: Int, now: Double) = roll(state(wearer), frame, now)

    // Drops every pending swap of a hidden wearer.
    fun hidden(wearer: Long) { wearers.get(wearer)?.target?.fill(NONE) }

    /** Returns whether [cosmetic] was just drawn swapping into [slot], consuming the pending target. */
    fun drawn(wearer: Long, frame: Int, slot: Int, cosmetic: Int, colorway: Int, now: Double): Boolean {
        if (slot !in 0..<slots) return false
        val state = state(wearer)
        roll(state, frame, now)
        // Packs cosmetic into the high 32 bits and colorway into the low 32, so a recolor also
        // counts as a different item.
        val identity = identity(cosmetic, colorway)
        // The slot counts as drawn before only if it was drawn this frame or the previous one.
        val hadPrevious = state.shownFrame[slot] == frame || state.shownFrame[slot] == state.lastFrame
        val previous = state.shown[slot]
        state.shown[slot] = identity
        state.shownFrame[slot] = frame
        // shown and shownFrame were updated first, so the baseline follows every draw whether or
        // not a swap is pending.
        val target = state.target[slot]
        if (target == NONE) return false
        if (now - state.since[slot] > pendingSeconds) {
            state.target[slot] = NONE
            return false
        }
        // A different cosmetic leaves the target armed, waiting for the matching one until it
        // expires.
        if (target != cosmetic) return false
        // Consuming the target stops later frames re-triggering.
        state.target[slot] = NONE
        // With no previous draw, or a different previous item, this is a fresh draw.
        return !hadPrevious || previous != identity
    }

    /** Drops a wearer's state, so an id reused by another player cannot inherit it. */
    fun forget(wearer: Long) {
        wearers.remove(wearer)
        cached = null
    }

    // Scratch buffer for the ids removed by prune.
    private var stale = LongArray(0)

    fun prune(now: Double) {
        if (wearers.size == 0) return
        // The scratch buffer only grows; ids are gathered during the scan and removed afterwards,
        // so the map is not changed while its slots are walked.
        if (stale.size < wearers.size) stale = LongArray(wearers.size)
        var count = 0
        for (slot in 0..<wearers.capacity) {
            val state = wearers.valueAt(slot) ?: continue
            if (now - state.drawnAt > windowSeconds) stale[count++] = wearers.keyAt(slot)
        }
        // Nothing pruned keeps the last-wearer cache.
        if (count == 0) return
        for (i in 0..<count) wearers.remove(stale[i])
        // The cached wearer may have been removed, and a stale cache hit would write to state no
        // longer held in the map.
        cached = null
    }

    fun clear() {
        wearers.clear()
        cached = null
    }

    private fun roll(state: Wearer, frame: Int, now: Double) {
        // drawn calls this for every slot, so only the first call in a frame shifts lastFrame.
        if (state.drawnFrame == frame) return
        // A render gap wider than the window means the baselines predate the hidden period.
        if (now - state.drawnAt > windowSeconds) {
            state.target.fill(NONE)
            state.shownFrame.fill(NEVER)
        }
        state.lastFrame = state.drawnFrame
        state.drawnFrame = frame
        state.drawnAt = now
    }

    // Caches the last wearer looked up, so repeated calls skip the hash.
    private fun state(wearer: Long): Wearer {
        val hit = cached
        if (hit != null && cachedId == wearer) return hit
        // Unlike changed and hidden, a miss here creates and stores a new wearer.
        val state = wearers.get(wearer) ?: Wearer().also { wearers.set(wearer, it) }
        cachedId = wearer
        cached = state
        return state
    }

    /**
     * Example: cosmetic 5 and colorway -1 give 0x00000005FFFFFFFF; the mask stops the colorway's
     * sign bits overwriting the cosmetic half.
     */
    private fun identity(cosmetic: Int, colorway: Int): Long = (cosmetic.toLong() shl 32) or
        (colorway.toLong() and 0xFFFFFFFFL)

    private fun cosmeticOf(identity: Long): Int = (identity ushr 32).toInt()

    companion object {
        /** The longest a wearer may go undrawn before a swap no longer counts. */
        const val WINDOW_SECONDS: Double = 30.0

        // How long an armed target waits for its cosmetic to be drawn before drawn discards it.
        const val PENDING_SECONDS: Double = 60.0

        private const val NONE = Int.MIN_VALUE
        private const val NEVER = Int.MIN_VALUE
    }
}
