/*
 * Works out bonus slot edits from a wearer's occupancy array and two lists of active bonuses.
 * bonusCueChanges mutates the array in place. It first replays [before] without recording
 * anything, then records the release and claim edits that lead to [after]. Slots are filled
 * first-free in list order, and a bonus that finds every slot taken gets no slot and no cue.
 */
@file:JvmName("CosmeticEquipsKt")

package org.melmevik.polyplus.client.cosmetics.render

import kotlin.collections.ArrayList
import org.melmevik.polyplus.client.network.http.responses.BonusRef

/** Marks an empty bonus slot. */
const val NO_BONUS = Int.MIN_VALUE

/** The equip cue id of [ref]: its id negated, kept apart from outfit cue ids. */
fun bonusCueId(ref: BonusRef) = -ref.id

/** [size] empty bonus slots. */
fun emptyBonusSlots(size: Int) = IntArray(size) { NO_BONUS }

/**
 * The cue edits a wearer's [slots] occupancy takes from [before] to [after]: slots whose bonus
 * ended as pairs of (slot, null), and slots whose bonus activated as (slot, cue id).
 */
fun bonusCueChanges(slots: IntArray, before: List<BonusRef>, after: List<BonusRef>): List<Pair<Int, Int?>> {
    val changes = ArrayList<Pair<Int, Int?>>()
    // bring the occupancy in line with [before] without recording its claims, then record the changes to [after]
    releaseBonusSlots(slots, before, changes)
    claimBonusSlots(slots, before, null)
    // For example, slots [5, NO_BONUS], before [5] and after [9]: this release frees slot 0 and
    // records (0, null), and the claim below puts 9 there and records (0, -9).
    releaseBonusSlots(slots, after, changes)
    claimBonusSlots(slots, after, changes)
    return changes
}

/** Free every slot whose id left [active], recording the end. */
private fun releaseBonusSlots(slots: IntArray, active: List<BonusRef>, changes: MutableList<Pair<Int, Int?>>) {
    for (slot in slots.indices) {
        // Leaves alone any slot that is empty or whose bonus is still active.
        if (slots[slot] == NO_BONUS || active.any { it.id == slots[slot] }) continue
        slots[slot] = NO_BONUS
        changes.add(slot to null)
    }
}

/**
 * Claim the first free slot, in [active]'s order, for every bonus in [active] not already
 * occupying one. Stops once no slot is free.
 *
 * @param changes The open pairs to record, or null to claim without recording.
 */
private fun claimBonusSlots(slots: IntArray, active: List<BonusRef>, changes: MutableList<Pair<Int, Int?>>?) {
    for (ref in active) {
        // A bonus already holding a slot keeps it and records no new cue.
        if (ref.id in slots) continue
        val free = slots.indexOf(NO_BONUS)
        // Once every slot is taken, no later bonus in the list gets one, so list order decides
        // which bonuses get cues.
        if (free < 0) break
        slots[free] = ref.id
        changes?.add(free to bonusCueId(ref))
    }
}
