/*
 * Splits one per-tick budget pool across pets through a caller-supplied Stepper. serve walks the
 * pets in order from the cursor, lends each one a reused Turn, and deducts the budget and work it
 * reports. It then moves the cursor so that the next tick starts after the last pet served.
 */
package org.melmevik.polyplus.client.pets

/**
 * A shared pathfinding budget dealt round-robin between travelling pets, one round per tick.
 *
 * Each turn hands a pet at most [perPet] of the remaining [pool]. A rotating [cursor] decides who
 * goes first, so the pack shares the budget fairly.
 */
class PetPathQueue(private val pool: Int, private val perPet: Int) {
    /** Resets the rotation — call when the pet set changes. */
    fun reset() {
        cursor = 0
        lastTick = Long.MIN_VALUE
    }

    /** Runs one pet's turn; returns whether the pet took it. */
    fun interface Stepper {
        fun step(index: Int, turn: Turn): Boolean
    }

    /**
     * One pet's turn. [budget] is the most it may spend and [headroom] the most work it may do.
     * The stepper reports back the budget it [taken] and the [work] it did.
     */
    class Turn {
        var budget = 0
            internal set
        var headroom = 0
            internal set
        var taken = 0
        var work = 0
    }

    private var cursor = 0

    /** The tick last served; [Long.MIN_VALUE] is never-served. */
    private var lastTick = Long.MIN_VALUE

    /**
     * Serves one round of [count] pets for [tick]. A tick that was already served is refused
     * (returns false) without touching the cursor.
     */
    fun serve(tick: Long, count: Int, stepper: Stepper): Boolean {
        // This gate limits a tick to one round.
        if (tick == lastTick) return false
        lastTick = tick
        if (count <= 0) return true

        // floorMod keeps the start in range even after the count shrinks.
        val start = Math.floorMod(cursor, count)
        var allowance = pool
        var headroom = pool
        var lastTaken = -1
        var lastMoved = -1
        var i = 0
        // Both allowance and headroom start at pool, so budget and work are capped separately.
        while (i < count && allowance > 0) {
            val idx = (start + i) % count
            this.turn.apply {
                // With a pool of 10 and perPet 4, pets take 4, 4 and then only 2.
                budget = minOf(allowance, perPet)
                this.headroom = headroom
                taken = 0
                work = 0
                if (stepper.step(idx, this)) {
                    // The reported values are clamped, so a stepper cannot take more than its
                    // grant or push the counters below zero.
                    allowance -= this.taken.coerceIn(0, budget)
                    headroom -= this.work.coerceIn(0, headroom)
                    lastTaken = idx
                    if (this.work > 0) lastMoved = idx
                }
            }
            i++
        }
        // When the pool ran out, resume after the last pet served; otherwise after the last pet that did work.
        if (allowance <= 0 && lastTaken >= 0) {
            // Continuing the example with four pets from cursor 0, the pool ran out at pet 2, so
            // the next tick starts with pet 3.
            cursor = (lastTaken + 1) % count
        } else if (lastMoved >= 0) {
            cursor = (lastMoved + 1) % count
        }
        return true
    }

    private val turn = Turn()
}
