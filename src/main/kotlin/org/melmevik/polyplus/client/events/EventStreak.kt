/*
 * Counts the current run of consecutive claimed days in an event and tests whether a slot list
 * covers an unbroken run of calendar days, reading each slot's state through statusAt and its date
 * through day.
 */
package org.melmevik.polyplus.client.events

import java.time.Instant
import java.time.LocalDate
import org.melmevik.polyplus.client.network.http.responses.EventSlot
import org.melmevik.polyplus.client.network.http.responses.SlotStatus

// days claimed running backwards from the latest slot that has actually opened
// the slot that's due but not done yet counts for neither, so the streak is held not broken
// there's no allowance for a missed day inside it, the count stops at the first gap
// between consecutive days
fun eventStreak(slots: List<EventSlot>, now: Instant): Int {
    val opened = slots.filter { !it.opensAt.isAfter(now) && it.statusAt(now) != SlotStatus.Upcoming }
        .sortedByDescending { it.opensAt }
        .dropWhile { it.statusAt(now) == SlotStatus.Claimable }

    var streak = 0
    var previousDay: LocalDate? = null
    // for each opened slot most recent first
    // and it is claimed keep counting
    // anything not claimed ends the streak
    for (slot in opened) {
        if (slot.statusAt(now) != SlotStatus.Claimed) break
        val day = slot.day
        // A claimed day 3 followed by day 1 stops the count at 1; a null day skips this check and
        // clears previousDay.
        if (previousDay != null && day != null && day.plusDays(1) != previousDay) break
        previousDay = day
        streak++
    }
    return streak
}

// every slot is a calendar day and, once sorted, each follows the one before without a gap
fun daily(slots: List<EventSlot>): Boolean {
    val days = slots.mapNotNull { it.day }.sorted()
    return days.size == slots.size && days.zipWithNext().all { (a, b) -> a.plusDays(1) == b }
}
