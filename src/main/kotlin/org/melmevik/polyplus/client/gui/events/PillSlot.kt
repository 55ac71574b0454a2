package org.melmevik.polyplus.client.gui.events

import java.time.Instant
import org.melmevik.polyplus.client.events.SlotKey
import org.melmevik.polyplus.client.events.readyAt
import org.melmevik.polyplus.client.events.statusAt
import org.melmevik.polyplus.client.network.http.responses.PlayerEvent
import org.melmevik.polyplus.client.network.http.responses.SlotStatus

/**
 * The slot the lobby's Rewards pill points at, in the order of its kinds ([PillKind]): the newest
 * ready slot, else the soonest-closing open slot that still has tasks, else the next to open.
 * Null when none of [events] has such a slot.
 */
fun pillSlot(events: List<PlayerEvent>, now: Instant): SlotKey? {
    val slots = events.flatMap { event -> event.slots.map { event to it } }
    val pick = slots.filter { readyAt(it.second, now) }.maxByOrNull { it.second.opensAt }
        ?: slots.filter { statusAt(it.second, now) == SlotStatus.Claimable && it.second.tasksLeft() > 0 }.minByOrNull { it.second.closesAt }
        ?: slots.filter { statusAt(it.second, now) == SlotStatus.Upcoming }.minByOrNull { it.second.opensAt }
    return pick?.let { (event, slot) -> SlotKey(event.id, slot.slot) }
}
