/*
 * Renders the lobby events page from the running events in EventsRepository and keeps the shared
 * lobby state in step with what is on screen. On entry it forces a refresh, then polls once a
 * minute while any claimable slot still lacks its requirements or reward. The selected event and
 * slot come from a one-shot EventsStage focus, then from user picks, and otherwise fall back to
 * defaults. An Advent event shown with LobbyAdvent present gets the compact world view. Any other
 * event gets the scrimmed slot grid. After every composition the selection is written to
 * LobbyAdvent and EventsStage, and in the world view the detail panel's position drives
 * LobbyFraming's panel inset.
 */
package org.melmevik.polyplus.client.gui.events

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.BoxScope
import java.time.Instant
import kotlinx.coroutines.delay
import org.melmevik.polyplus.client.events.EventTheme
import org.melmevik.polyplus.client.events.EventsRepository
import org.melmevik.polyplus.client.events.SlotKey
import org.melmevik.polyplus.client.events.statusAt
import org.melmevik.polyplus.client.events.theme
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.LocalRootSize
import org.melmevik.polyplus.client.gui.lobbyshell.PageGrid
import org.melmevik.polyplus.client.gui.lobbyshell.PageScrim
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.rightColumn
import org.melmevik.polyplus.client.lobby.LobbyAdvent
import org.melmevik.polyplus.client.lobby.LobbyFraming
import org.melmevik.polyplus.client.network.http.responses.EventSlot
import org.melmevik.polyplus.client.network.http.responses.PlayerEvent
import org.melmevik.polyplus.client.network.http.responses.SlotStatus

/**
 * Interval given to rememberNow; the resulting now is the single time every status check on the
 * page is made against.
 */
private const val PAGE_TICK_MS = 30_000L

/**
 * Wait between progress checks; a forced refresh follows only when a check finds a waiting slot,
 * so there is at most one per minute.
 */
private const val PROGRESS_POLL_MS = 60_000L

private const val ARROW_ICON = "right-arrow"

/**
 * Upper bound on the inset fraction sent to LobbyFraming, so the panel never reserves more than
 * 45% of the root width.
 */
private const val MAX_PANEL_INSET = 0.45f

private val CHECKLIST_MAX_HEIGHT = 168.dp

private val CHIPS_MAX_WIDTH = 420.dp


/**
 * The events page: a header, then either the world task line or the slot grid, plus the
 * selected slot's detail panel.
 */
@Composable
fun BoxScope.EventsPage(
    onBack: () -> Unit,
    onWardrobe: () -> Unit,
    onMarketplace: () -> Unit,
    onLinkAccount: () -> Unit,
) {
    // Refresh once, then keep polling only while a claimable slot is still missing a
    // requirement or its reward.
    LaunchedEffect(Unit) {
        EventsRepository.refresh(force = true)
        // Runs until LaunchedEffect cancels the coroutine, at the delay, when the page leaves
        // composition.
        while (true) {
            delay(PROGRESS_POLL_MS)
            val now = Instant.now()
            val waiting = EventsRepository.running(now).any { event ->
                event.slots.any { slot ->
                    statusAt(slot, now) == SlotStatus.Claimable &&
                            (!slot.requirementsMet || slot.reward == null)
                }
            }
            if (waiting) EventsRepository.refresh(force = true)
        }
    }
    val now = rememberNow(PAGE_TICK_MS)
    val events = EventsRepository.running(now)
    // A pending stage focus selects its event and slot, then is consumed. Ids that are
    // no longer around fall through to the defaults.
    val focus = EventsStage.focus
    // Seeded from the focus only on first composition; focuses that arrive later are applied by
    // the LaunchedEffect below.
    var eventId by remember { mutableStateOf(focus?.eventId) }
    // An unknown or null eventId falls back to the first running event, and event is null only
    // when nothing is running.
    val event = events.firstOrNull { it.id == eventId } ?: events.firstOrNull()
    var slotKey by remember { mutableStateOf(focus) }
    // Keyed on focus, so each new focus is applied once; clearing it relaunches the effect, but
    // the null check makes that a no-op.
    LaunchedEffect(focus) {
        focus?.let {
            eventId = it.eventId
            slotKey = it
            EventsStage.focus = null
        }
    }
    // The key includes the event id, so a slot picked in another event never matches here and
    // defaultSlot takes over.
    val slot = event?.let { ev ->
        ev.slots.firstOrNull { SlotKey(ev.id, it.slot) == slotKey }
            ?: defaultSlot(ev, now)
    }
    val theme = event?.theme ?: EventTheme.Standard
    val held = EventsStage.held
    val advent = theme == EventTheme.Advent && event != null && LobbyAdvent.present
    val rootSize = LocalRootSize.current
    // Converted to pixels because onGloballyPositioned reports sizes and positions in pixels.
    val margin = with(LocalDensity.current) { LobbyLayout.margin.toPx() }
    // Clear the panel inset when the page leaves and whenever the world view is off.
    DisposableEffect(Unit) { onDispose { LobbyFraming.setPanelInset(0f) } }
    // Entering the world view leaves the inset to the panel's positioning callback.
    LaunchedEffect(advent) { if (!advent) LobbyFraming.setPanelInset(0f) }
    // Publish the current selection and board state after every composition.
    val selected = if (event != null && slot != null) SlotKey(event.id, slot.slot) else null
    // Runs after each successful composition, so outside readers never see a selection from a
    // composition that was discarded.
    SideEffect {
        LobbyAdvent.selected = selected
        EventsStage.boardEvent = if (advent) event?.id else null
        LobbyAdvent.focused = advent
    }
    if (advent) {
        // Slots other than the held one count toward the task nudge.
        val otherSlots = event.slots.filter { held == null || SlotKey(event.id, it.slot) != held }
        val nudge = taskNudge(otherSlots, true, now)
        Column(
            modifier = Modifier.padding(start = LobbyLayout.margin, top = LobbyLayout.top),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            WorldHeader(event, events, now, onBack) { eventId = it }
            if (nudge != null) {
                Box(Modifier.panel(12.dp).padding(4.dp), contentAlignment = Alignment.TopStart) {
                    // Tapping selects the nudge's slot only when it names one.
                    TaskLine(nudge) { if (nudge.set != null) slotKey = SlotKey(event.id, nudge.set) }
                }
            }
        }
    } else {
        PageScrim()
        Column(
            modifier = Modifier
                .padding(start = LobbyLayout.margin, top = LobbyLayout.top, end = LobbyLayout.barEnd, bottom = LobbyLayout.pageBottom)
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(PageGrid.gap),
        ) {
            // Switching events keeps slotKey, which then matches nothing in the new event, so its
            // default slot is shown.
            EventsHeader(event, events, now, onBack) { eventId = it }
            if (event == null) {
                // No event running: show a status instead of an empty grid.
                EventsStatus(Modifier.fillMaxWidth().weight(1f).panel())
            } else {
                SlotGrid(
                    event = event,
                    theme = theme,
                    selected = slot,
                    now = now,
                    held = held,
                    onSelect = { slotKey = SlotKey(event.id, it.slot) },
                    modifier = Modifier.fillMaxWidth().weight(1f),
                )
            }
        }
    }
    if (event != null && slot != null) {
        // In the world view the detail panel reports where it sits so the lobby framing
        // can inset around it.
        val inset = if (advent) Modifier.onGloballyPositioned { coords ->
            val w = coords.size.width.toFloat()
            // Skips passes made before the panel or the root has a measured width.
            if (w <= 0f || rootSize.width <= 0) return@onGloballyPositioned
            val root = coords.positionInRoot()
            val right = w + root.x
            // Example: root 1000, w 200, x 500, margin 20 give right 700, gap 100, excess 0, fill
            // 0.2 and inset 0.1 + 0.02 = 0.12.
            val gap = (rootSize.width - right - w).coerceAtLeast(0f)
            val excess = (w + 2f * margin - rootSize.width).coerceAtLeast(0f)
            val fill = (w + excess) / rootSize.width
            LobbyFraming.setPanelInset(
                (gap / rootSize.width + margin / rootSize.width).coerceAtMost(MAX_PANEL_INSET),
                fill,
            )
        } else Modifier
        // rightColumn is given this BoxScope to place the panel, and the inset modifier is chained
        // after it.
        SlotDetail(
            event = event,
            slot = slot,
            theme = theme,
            onWardrobe = onWardrobe,
            onMarketplace = onMarketplace,
            onLinkAccount = onLinkAccount,
            modifier = rightColumn(this).then(inset),
        )
    }
}
