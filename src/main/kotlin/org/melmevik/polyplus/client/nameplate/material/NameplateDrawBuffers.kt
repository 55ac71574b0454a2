/*
 * Tracks which framebuffer each of a fixed number of slots serves, hands out slots in rotation,
 * and records for each slot how many texture ids it uses and which one is its target. Callers find
 * a slot or claim one, fill its span of buffers from offset, then commit before reading length and
 * target.
 */
package org.melmevik.polyplus.client.nameplate.material

/**
 * Round-robin slots of texture ids, each slot `width` entries wide and
 * assigned to one framebuffer at a time.
 */
class NameplateDrawBuffers(
    private val slots: Int,
    val width: Int,
) {
    /** Built texture ids at `slot * width`, with zeros padding unused slots. */
    val buffers = IntArray(slots * width)

    private val framebuffers = IntArray(slots) { NO_FRAMEBUFFER }
    private val lengths = IntArray(slots)
    private val targets = IntArray(slots)

    private var next = 0

    /** Forgets every slot. */
    fun reset() {
        // Lengths, targets and buffers keep their old values here; claim zeroes the first two
        // before a slot is reused.
        framebuffers.fill(NO_FRAMEBUFFER)
        next = 0
    }

    /** The slot already serving [framebuffer], or -1. */
    fun find(framebuffer: Int): Int {
        for (slot in 0 until slots) if (framebuffers[slot] == framebuffer) return slot
        return -1
    }

    /** Claims and clears the next round-robin slot for [framebuffer]. */
    fun claim(framebuffer: Int): Int {
        val slot = next
        // With three slots, claims go 0, 1, 2, 0, and each claim evicts whatever framebuffer held
        // the reused slot.
        next = (next + 1) % slots
        framebuffers[slot] = framebuffer
        lengths[slot] = 0
        targets[slot] = 0
        return slot
    }

    /**
     * Finalises [slot] once its buffers are built: its length up to the last
     * non-zero buffer, and the first buffer as target when more than one is used.
     */
    fun commit(slot: Int, count: Int) {
        val at = offset(slot)
        val n = count.coerceIn(0, width)
        var length = 0
        var used = 0
        var first = 0
        for (i in 0 until n) {
            val texture = buffers[at + i]
            if (texture == 0) continue
            if (first == 0) first = texture
            used++
            length = i + 1
        }
        lengths[slot] = length
        // Zero ids count as padding: with width 4 and ids 0, 7, 0, 9 the length is 4 and the
        // target is 7, but with 0, 7, 0, 0 the length is 2 and the target is NONE.
        targets[slot] = if (used > 1) first else 0
    }

    /** Start of [slot]'s span within [buffers]. */
    fun offset(slot: Int): Int = slot * width

    /** The slot's target buffer, or [NONE] when it has one or no buffer. */
    fun target(slot: Int): Int = targets[slot]

    /** The slot's committed unit count. */
    fun length(slot: Int): Int = lengths[slot]

    companion object {
        const val NONE = 0
        private const val NO_FRAMEBUFFER = -1
    }
}
