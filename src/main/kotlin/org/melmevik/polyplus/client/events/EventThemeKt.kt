/*
 * Derives an event's theme, slot dates and slot state from server data and the current time.
 * statusAt merges the server's reported status with a local guess from the open and close times,
 * ranking them through stage, and readyAt and the streak code build on it.
 */
@file:JvmName("EventThemeKt")

package org.melmevik.polyplus.client.events

import java.time.Instant
import java.time.LocalDate
import org.melmevik.polyplus.client.network.http.responses.EventSlot
import org.melmevik.polyplus.client.network.http.responses.PlayerEvent
import org.melmevik.polyplus.client.network.http.responses.SlotStatus

val PlayerEvent.theme: EventTheme
    get() {
        // If any slot date fails to parse, the list becomes null, so the event falls back to
        // Standard.
        val days = slots.mapNotNull { it.day }.takeIf { it.size == slots.size }
        return if (EventTheme.advent(days)) EventTheme.Advent else EventTheme.Standard
    }

val EventSlot.day: LocalDate? get() = runCatching { LocalDate.parse(slot) }.getOrNull()

// the soonest this could be resolved locally, read off the slot schedule alone, so a door counts
// as claimed only once the server says so, and a slot never slides backwards
fun EventSlot.statusAt(now: Instant): SlotStatus {
    // a claim or grant reported by the server always wins
    if (status == SlotStatus.Claimed || granted != null) return SlotStatus.Claimed
    val local = when {
        now.isBefore(opensAt) -> SlotStatus.Upcoming
        now.isBefore(closesAt) -> SlotStatus.Claimable
        else -> SlotStatus.Missed
    }
    // opening and closing the window locally is a prediction, the server status is only
    // taken when it is further along
    return if (status.stage > local.stage) status else local
}

private val SlotStatus.stage
    get() = when (this) {
        SlotStatus.Upcoming -> 0
        SlotStatus.Claimable -> 1
        SlotStatus.Missed -> 2
        // Claimed and Unknown rank below everything, so a server Unknown never overrides the local
        // guess; a server Claimable after closesAt still yields Missed.
        SlotStatus.Claimed, SlotStatus.Unknown -> -1
    }

// claiming needs a reward to commit to and requirements the server counts met
fun EventSlot.readyAt(now: Instant): Boolean =
    statusAt(now) == SlotStatus.Claimable && reward != null && requirementsMet

/**
 * The start is inclusive and the end exclusive.
 */
fun PlayerEvent.runningAt(now: Instant): Boolean = !now.isBefore(startsAt) && now.isBefore(endsAt)

/** [theme], [day], [statusAt] and [readyAt] in the call forms the events page and stage use. */
@JvmName("themeOf")
fun getTheme(event: PlayerEvent): EventTheme = event.theme

@JvmName("dayOf")
fun getDay(slot: EventSlot): LocalDate? = slot.day

@JvmName("statusOf")
fun statusAt(slot: EventSlot, now: Instant): SlotStatus = slot.statusAt(now)

@JvmName("readyOf")
fun readyAt(slot: EventSlot, now: Instant): Boolean = slot.readyAt(now)
