/*
 * Keeps a fixed grid of seats matched to a list of doors, with one seat per seated door and
 * keyless spare seats filling the rest. sync reconciles the pile with the current doors and
 * reports the seats that entered and left. claim and release take seats off between syncs and
 * record state that later syncs honour: claimed keys are never seated again, and vacated slots are
 * avoided when spares are added. Slots come from free, and each new seat's variant comes from
 * variant, which steers away from variants already held.
 */
package org.melmevik.polyplus.client.lobby

import org.melmevik.polyplus.client.events.SlotKey
import kotlin.random.Random

/**
 * A pile of gift seats on a fixed slot grid.
 *
 * Each unclaimed door gets one seat, and spare seats without a key pad the pile out
 * to its target size. Seats keep their slot, so the pile changes in place rather than
 * reflowing.
 */
class GiftPile(
    /** Number of variants to pick from. */
    private val variants: Int,
    /** Seed for picking variants. */
    private val seed: Long,
    /** Fixed slot grid. Seats keep their slot. */
    private val slots: Int = 6,
) {
    /**
     * Kept in insertion order, not slot order, so every nearest or farthest lookup searches by
     * slot rather than relying on position.
     */
    private val held = ArrayList<GiftSeat>(slots)
    /** Keys already claimed; their doors are not seated again. */
    private val claimed = HashSet<SlotKey>()
    /** Slots freed by [claim] or [release]; filling with spares avoids them where it can. */
    private val vacated = HashSet<Int>()

    /**
     * Returns the backing list itself, so callers see later changes made by sync, claim and
     * release.
     */
    val seats: List<GiftSeat> get() = held

    /** The seat holding [key], or null if there is none. */
    fun of(key: SlotKey): GiftSeat? = held.firstOrNull { it.key == key }

    /** The ready seat with a key nearest the front of the grid. */
    fun front(): GiftSeat? = held.filter { it.ready && it.key != null }.minByOrNull { it.slot }

    /** The nearest seat. */
    fun first(): GiftSeat? = held.minByOrNull { it.slot }

    /**
     * Match the pile to [doors]: one seat per unclaimed door, ready doors first, then spare
     * seats to keep the pile at its target size. Returns the seats added and removed.
     */
    fun sync(doors: List<GiftDoor>): GiftChange {
        // One seat per door, by key. Claimed doors are left out.
        val live = doors.filter { it.key !in claimed }.distinctBy { it.key }

        // Which doors the grid can seat: ready ones first, then the rest.
        val chosen = (live.filter { it.ready } + live.filter { !it.ready }).take(slots)
        // Lets the loops below look up a wanted door by key; keys are already distinct here, so no
        // door is lost.
        val wanted = chosen.associateBy { it.key }

        val entered = ArrayList<GiftSeat>()
        val left = ArrayList<GiftSeat>()

        // Seats whose door is no longer wanted go, unless pinned.
        held.filter { it.key != null && it.key !in wanted && !it.pinned }.forEach {
            held.remove(it)
            left.add(it)
        }
        // Seats follow their door's readiness.
        held.forEach { seat -> seat.key?.let { wanted[it]?.let { door -> seat.ready = door.ready } } }

        // Seat new doors: in a free slot, or in place of a spare seat when no slot is free
        // or, for a ready door, when a spare sits nearer the front.
        for (door in chosen.filter { held.none { seat -> seat.key == it.key } }) {
            // Lowest open slot with vacated marks ignored, so a door seat may reuse a slot left by
            // a claim or release.
            val free = free(avoid = false)
            // Spare seats that can be replaced: the nearest for a ready door, the farthest otherwise.
            val swaps = held.filter { it.key == null && !it.pinned }
            val swap = if (door.ready) swaps.minByOrNull { it.slot } else swaps.maxByOrNull { it.slot }
            val slot = when {
                // For a ready door with slot 3 free and a spare at slot 1, 3 >= 1, so the spare at
                // slot 1 is replaced; a non-ready door takes a free slot whenever there is one.
                free == null || (swap != null && door.ready && free >= swap.slot) -> {
                    // With the grid full and no replaceable spare, the door gets no seat in this
                    // pass.
                    swap ?: continue
                    held.remove(swap)
                    left.add(swap)
                    swap.slot
                }
                else -> free
            }
            // Door seats seed their variant from the key's hash, so a key starts from the same
            // variant for a given seed.
            val seat = GiftSeat(slot, variant(door.key.hashCode() * KEY_SALT), door.key)
            seat.ready = door.ready
            held.add(seat)
            entered.add(seat)
        }

        // Keep FILLERS spares beyond the seated doors, at least MIN (capped by the grid),
        // at most the grid, and never fewer than the seated doors.
        val seated = held.count { it.key != null }
        // With six slots, one seated door gives 3, which is raised to the floor of 4; five seated
        // doors give 7, which is cut to 6; on a three-slot grid the floor becomes 3.
        val target = (seated + 2).coerceIn(MIN.coerceAtMost(slots), slots).coerceAtLeast(seated)
        // Door seats and pinned spares are never dropped, so the loop stops early when only those
        // remain above target.
        while (held.size > target) {
            // The farthest spare seat leaves first.
            val drop = held.filter { it.key == null && !it.pinned }.maxByOrNull { it.slot } ?: break
            held.remove(drop)
            left.add(drop)
        }
        // Fill up with spare seats, preferring slots that were not vacated.
        while (held.size < target) {
            // A slot just freed by a claim stays empty while another slot is open.
            val fill = free(avoid = true) ?: break
            // Spares have no key, so their variant is seeded from the slot.
            GiftSeat(fill, variant(fill * SLOT_SALT + 1), null).also { held.add(it); entered.add(it) }
        }
        // A seat both added and removed in this pass is no change.
        entered.removeAll { it in left }
        left.removeAll { it in entered }
        // Only seats still held are reported as entered.
        return GiftChange(entered.filter { it in held }, left)
    }

    /** Take a seat off the pile for good: its key is claimed and its slot marked vacated. */
    fun claim(seat: GiftSeat) {
        // A seat not in the pile is ignored, and its key is not claimed.
        if (!held.remove(seat)) return
        seat.key?.let { claimed.add(it) }
        vacated.add(seat.slot)
    }

    /** Take a seat off the pile and mark its slot vacated, without claiming its key. */
    fun release(seat: GiftSeat) {
        // The key stays unclaimed, so the next sync can seat its door again, even in this slot.
        if (held.remove(seat)) vacated.add(seat.slot)
    }

    /**
     * The lowest unoccupied slot, or null if the grid is full.
     * With [avoid], an unoccupied slot that was not vacated is preferred.
     */
    private fun free(avoid: Boolean): Int? {
        // Six slots with seats at 0 and 1 and slot 2 vacated give open [2,3,4,5]; with avoid this
        // returns 3, and otherwise 2.
        val open = (0 until slots).filter { s -> held.none { it.slot == s } }
        if (avoid) open.firstOrNull { it !in vacated }?.let { return it }
        return open.firstOrNull()
    }

    /** Picks a variant from the seed and [key], stepping on to one not yet in use if possible. */
    private fun variant(key: Long): Int {
        // With one variant or none there is nothing to choose, so every seat gets 0.
        if (variants <= 1) return 0
        val start = Random(seed xor key).nextInt(variants)
        val used = held.mapTo(HashSet()) { it.variant }
        // Steps upward from start and wraps around: with 3 variants, start 2 and used {2, 0}, it
        // tries 2, then 0, and returns 1.
        for (offset in 0 until variants) {
            val candidate = (start + offset) % variants
            if (candidate !in used) return candidate
        }
        // Every variant is in use, so a repeat is allowed and the seeded start is returned.
        return start
    }

    private companion object {
        /** Lower bound for the pile size, capped by the grid. */
        const val MIN = 4
        /** Spare seats kept beyond the seated doors. */
        const val FILLERS = 2

        const val KEY_SALT = -7046029254386353131L
        const val SLOT_SALT = 2685821657736338717L
    }
}
