/*
 * Coordinates the lobby's event-claim flow: it turns the repository's running events into gift
 * doors and advent calendar doors, starts claims when a door or gift is picked, and decides
 * whether a just-opened slot should be revealed. A claim starts in pickDoor or openGift, which
 * record the slot in charged, charge LobbyAdvent or LobbyGift and call EventsRepository.claim.
 * Once the repository's claiming is null again, settleCharge clears the charge and releases both
 * lobby objects if nothing is left to reveal. dismiss ends a reveal by storing the current claims
 * count, so reveal stays null until that count changes. dismissed, focus and boardEvent are
 * Compose state so readers recompose on change, while charged is a plain field.
 */
package org.melmevik.polyplus.client.gui.events

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import org.melmevik.polyplus.client.events.EventTheme
import org.melmevik.polyplus.client.events.EventsRepository
import org.melmevik.polyplus.client.events.SlotKey
import org.melmevik.polyplus.client.events.getDay
import org.melmevik.polyplus.client.events.getTheme
import org.melmevik.polyplus.client.events.readyAt
import org.melmevik.polyplus.client.events.statusAt
import org.melmevik.polyplus.client.lobby.BoardDoor
import org.melmevik.polyplus.client.lobby.DoorLook
import org.melmevik.polyplus.client.lobby.GiftDoor
import org.melmevik.polyplus.client.lobby.LobbyAdvent
import org.melmevik.polyplus.client.lobby.LobbyGift
import org.melmevik.polyplus.client.network.http.responses.EventSlot
import org.melmevik.polyplus.client.network.http.responses.PlayerEvent
import org.melmevik.polyplus.client.network.http.responses.SlotStatus

/**
 * Lobby-side staging of event claims: which opened slot is being revealed,
 * which door is in focus, and which claim is currently charging.
 */
object EventsStage {
    /** Claims count at the last dismissal; no reveal is shown while it is unchanged. */
    private var dismissed by mutableIntStateOf(-1)

    /** The slot whose claim is currently charging. */
    private var charged: SlotKey? = null

    /** The door slot currently in focus. */
    var focus: SlotKey? by mutableStateOf(null)

    /** Id of the advent event the board prefers; the first running advent is used otherwise. */
    var boardEvent: Int? by mutableStateOf(null)

    /** The just-opened event and slot to reveal, or null when dismissed or no longer found. */
    fun reveal(): Pair<PlayerEvent, EventSlot>? {
        // Comparing against the stored count hides the reveal after dismiss until another claim
        // changes EventsRepository.claims; the initial -1 means nothing has been dismissed yet.
        if (EventsRepository.claims == dismissed) return null
        val key = EventsRepository.justOpened ?: return null
        // The freshly opened event is preferred when its id matches; otherwise the key is looked
        // up among all events, not only running ones.
        val event = EventsRepository.opened
            ?.takeIf { it.id == key.eventId }
            ?: EventsRepository.events.firstOrNull { it.id == key.eventId } ?: return null
        // A key whose slot number is not in the event yields null, so a stale key simply reveals
        // nothing.
        val slot = event.slots.firstOrNull { it.slot == key.slot } ?: return null
        return event to slot
    }

    /**
     * Key of the pending reveal, null exactly when reveal() is null; every read re-runs that
     * lookup.
     */
    val held: SlotKey?
        get() = reveal()?.let { (event, slot) -> SlotKey(event.id, slot.slot) }

    /** Whether a reveal is pending. */
    val clear: Boolean get() = reveal() != null

    /** Settles the held slot, marks the current claims as dismissed and closes the lobby gift and advent. */
    fun dismiss() {
        // The held slot is settled before dismissed is updated, because afterwards reveal() and so
        // held would return null.
        held?.let { EventsRepository.settle(it) }
        dismissed = EventsRepository.claims
        LobbyGift.close()
        LobbyAdvent.close()
    }

    /** Claimable slots of the running events as gift doors, newest first. */
    fun doors(now: Instant = Instant.now()): List<GiftDoor> = EventsRepository.running(now)
        .flatMap { event -> event.slots.filter { statusAt(it, now) == SlotStatus.Claimable }.map { event to it } }
        .sortedByDescending { it.second.opensAt }
        .map { (event, slot) -> GiftDoor(SlotKey(event.id, slot.slot), readyAt(slot, now)) }

    /**
     * Calendar doors for each dated slot of the chosen running advent event.
     * Empty when no advent runs.
     */
    fun boardDoors(now: Instant = Instant.now()): List<BoardDoor> {
        val advents = EventsRepository.running(now).filter { getTheme(it) == EventTheme.Advent }
        // If boardEvent names no running advent, the board silently falls back to the first
        // running advent.
        val event = advents.firstOrNull { it.id == boardEvent } ?: advents.firstOrNull() ?: return emptyList()
        // Read once into a local because each read of held recomputes reveal().
        val held = held
        return event.slots.mapNotNull { slot ->
            val day = getDay(slot) ?: return@mapNotNull null
            val key = SlotKey(event.id, slot.slot)
            // Cases are checked in order, so a claimed slot shows OPEN even if readyAt would also
            // be true. The last argument counts unmet requirements, e.g. three requirements with
            // one met gives 2.
            BoardDoor(key, day.dayOfMonth, when {
                // the slot being revealed stays shut on the board
                key == held -> DoorLook.CLOSED
                statusAt(slot, now) == SlotStatus.Claimed -> DoorLook.OPEN
                readyAt(slot, now) -> DoorLook.READY
                statusAt(slot, now) == SlotStatus.Claimable -> DoorLook.TASKS
                statusAt(slot, now) == SlotStatus.Missed -> DoorLook.MISSED
                statusAt(slot, now) == SlotStatus.Upcoming && slot.requirements.isNotEmpty() -> DoorLook.NOTE
                else -> DoorLook.CLOSED
            }, slot.requirements.count { !it.met })
        }
    }

    /**
     * Focuses a door and, when its slot is ready and no claim is in flight,
     * charges the advent and claims it.
     */
    fun pickDoor(key: SlotKey) {
        focus = key
        // One instant is shared by the lookup and the readiness check so both judge the same
        // moment.
        val now = Instant.now()
        val (event, slot) = EventsRepository.running(now).firstOrNull { it.id == key.eventId }
            ?.let { e -> e.slots.firstOrNull { it.slot == key.slot }?.let { e to it } } ?: return
        // Focus is already set, so picking a slot that is not ready, or picking while another
        // claim is in flight, only moves the focus.
        if (!readyAt(slot, now) || EventsRepository.claiming != null) return
        charged = key
        // The advent is charged before claim is called and is released later by settleCharge.
        LobbyAdvent.charge(key)
        EventsRepository.claim(event, slot)
    }

    /** Whether any running event has the advent theme. */
    fun festive(): Boolean = EventsRepository.running().any { getTheme(it) == EventTheme.Advent }

    /** Focuses the slot the pill points at among the running events. */
    fun focusPill() {
        val now = Instant.now()
        // pillSlot gets the same instant that produced the running list.
        focus = pillSlot(EventsRepository.running(now), now)
    }

    /**
     * Claims the given slot, or the newest ready one when no key is given.
     * When it can't be claimed here, focuses it (or the pill slot) and calls [onBrowse].
     */
    fun openGift(key: SlotKey?, onBrowse: () -> Unit) {
        val now = Instant.now()
        val events = EventsRepository.running(now)
        // With a key, that slot is taken whatever its state; without one, the ready slot with the
        // latest opensAt wins, e.g. ready slots opening on days 3 and 5 give day 5.
        val actionable = if (key != null) {
            events.firstOrNull { it.id == key.eventId }
                ?.let { e -> e.slots.firstOrNull { it.slot == key.slot }?.let { e to it } }
        } else {
            events.flatMap { e -> e.slots.filter { readyAt(it, now) }.map { e to it } }
                .maxByOrNull { it.second.opensAt }
        }
        // A claim needs a ready slot, and advent slots are only claimed here while LobbyAdvent is
        // not shown. Otherwise the target slot, or the pill slot when nothing matched, is focused
        // and onBrowse runs instead.
        val (event, slot) = actionable
            ?.takeIf { readyAt(it.second, now) && (getTheme(it.first) != EventTheme.Advent || !LobbyAdvent.shown()) }
            ?: run {
                focus = actionable?.let { (e, s) -> SlotKey(e.id, s.slot) } ?: pillSlot(events, now)
                onBrowse()
                return
            }
        // Unlike the browse path, an in-flight claim makes this return without touching focus.
        if (EventsRepository.claiming != null) return
        val slotKey = SlotKey(event.id, slot.slot)
        charged = slotKey
        focus = slotKey
        // This path charges LobbyGift where pickDoor charges LobbyAdvent; both set charged so
        // settleCharge can later release them.
        LobbyGift.charge(slotKey)
        EventsRepository.claim(event, slot)
    }

    /**
     * Clears the charge once its claim has finished, releasing the lobby gift
     * and advent when nothing is left to reveal.
     */
    fun settleCharge() {
        // Does nothing until a charge exists and no claim is in flight, so repeated calls are
        // harmless.
        if (charged != null && EventsRepository.claiming == null) {
            charged = null
            // If the finished claim produced a reveal, the gift and advent stay charged until
            // dismiss closes them.
            if (reveal() == null) {
                LobbyGift.release()
                LobbyAdvent.release()
            }
        }
    }
}
