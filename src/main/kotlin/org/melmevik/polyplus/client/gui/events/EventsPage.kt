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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.ColorFilter
import org.melmevik.design.ui.components.*
import org.melmevik.polyplus.client.events.readyAt
import org.melmevik.polyplus.client.gui.lobbyshell.*
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.pageTitleStyle
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.Icon
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.card
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.network.http.responses.RequirementProgress
import org.melmevik.polyplus.client.network.http.responses.RequirementType
import androidx.compose.runtime.collectAsState
import org.melmevik.polyplus.client.social.DiscordLink
import androidx.compose.foundation.border
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import org.melmevik.design.ui.components.ProgressBar
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.widthIn
import org.melmevik.design.ui.components.Chip
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.PanelHeader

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
                    TaskLine(nudge) { slotKey = SlotKey(event.id, nudge.slot.slot) }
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
            modifier = rightColumn().then(inset),
        )
    }
}

/*
 * Builds parts of the events page: choosing which slot of an event to show first, the header with
 * an event picker, and the message shown in place of event content. The header reports a picked
 * event only as an index into the list it was given. The status message is read from flags on
 * EventsRepository, so it changes whenever those flags change.
 */
// Slot to show first: one that is ready now, else the latest claimable one,
// else the latest that has already opened, else the earliest.
private fun defaultSlot(event: PlayerEvent, now: Instant): EventSlot? {
    // Sorting by opensAt makes first mean earliest-opening and last mean latest-opening in the
    // fallbacks below.
    val all = event.slots.sortedBy { it.opensAt }
    // Example: with slots opening at 10:00, 12:00 and 14:00 and none ready or claimable, now 13:00
    // gives the 12:00 slot and now 9:00 gives the 10:00 slot. No slots gives null.
    return all.firstOrNull { readyAt(it, now) }
        ?: all.lastOrNull { statusAt(it, now) == SlotStatus.Claimable }
        ?: all.lastOrNull { !it.opensAt.isAfter(now) }
        ?: all.firstOrNull()
}

@Composable
private fun EventsStatus(modifier: Modifier) {
    // Order matters: the first matching case wins, so being off outranks everything, and loading
    // outranks a failure until something has loaded.
    when {

        !EventsRepository.enabled ->
            EmptyState("Events are off", modifier, "Turn on online features to join events.")

        // The loading message appears only before the first successful load, so later reloads do
        // not replace this view with it.
        EventsRepository.loading && !EventsRepository.loaded ->
            EmptyState("Loading events", modifier)

        // Retry asks EventsRepository to load again.
        EventsRepository.failed ->
            EmptyState(
                "Couldn't load events", modifier, "Check your connection and try again.",
                action = {
                        PanelButton("Retry", variant = PanelButtonVariant.GhostCham, icon = ReloadIcon, onClick = EventsRepository::requestReload)
                    }
            )

        else -> EmptyState("No events right now", modifier, "New events show up here when they start.")
    }
}

/*
 * Renders the detail panel for one slot of a player event: a title with a status line, an optional
 * requirements checklist, a reward art card, and the reward's name and blurb, ending with either
 * the granted-reward details or a claim button. Everything shown is chosen from the slot's status
 * and readiness, both computed from one shared timestamp. Claiming goes through EventsRepository,
 * whose claiming key both labels the button and disables it.
 */
@Composable
private fun SlotDetail(
    event: PlayerEvent,
    slot: EventSlot,
    theme: EventTheme,
    onWardrobe: () -> Unit,
    onMarketplace: () -> Unit,
    onLinkAccount: () -> Unit,
    modifier: Modifier,
) {
    // The timestamp is read once and then used for both status and readiness, so the two always
    // agree about the same moment.
    val now = rememberNow(1000L)
    val status = statusAt(slot, now)
    val ready = readyAt(slot, now)
    val reward = slot.reward
    val advent = theme == EventTheme.Advent
    // True only while the in-flight claim is for this exact event and slot. It changes only the
    // button label, whereas any in-flight claim disables the button.
    val claiming = EventsRepository.claiming == SlotKey(event.id, slot.slot)

    Column(
        modifier = modifier.panel().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            PanelTitle(slot.label())
            Text(
                detailStatus(slot, status, now),
                color = PolyTheme.current.mutedText,
                style = PolyTheme.current.typography.small,
                maxLines = 2,
            )
        }

        // The checklist appears only while the slot is upcoming or claimable and has requirements,
        // so claimed slots never show it.
        if (slot.requirements.isNotEmpty() && (status == SlotStatus.Claimable || status == SlotStatus.Upcoming)) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = CHECKLIST_MAX_HEIGHT)
                    .verticalScroll(rememberScrollState()),
            ) {
                Checklist(slot.requirements, status, advent, onLinkAccount)
            }
        }

        // Weight 1 lets the art card fill whatever height the title, checklist, reward text and
        // button leave over.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .card(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The lock placeholder covers two cases: an upcoming slot, so the reward stays hidden
            // before it opens, and a slot with no reward at all.
            if (reward != null && status != SlotStatus.Upcoming) {
                RewardArt(reward, Modifier.fillMaxSize().padding(8.dp))
            } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon("lock", null, modifier = Modifier.size(20.dp), tint = PolyTheme.current.mutedText)
                    Text(
                        "Revealed when it opens",
                        color = PolyTheme.current.mutedText,
                        style = PolyTheme.current.typography.small,
                        maxLines = 1,
                    )
                }
            }
        }

        if (reward != null) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    rewardTitle(reward),
                    style = PolyTheme.current.typography.heading.copy(fontWeight = FontWeight.Medium),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The blurb is dropped once the slot is claimed, because the grant details shown
                // below take its place.
                if (status != SlotStatus.Claimed) {
                    RewardBlurb(reward)
                }
            }
        }

        // Copying into a local val lets the null check below smart-cast it for GrantDetails.
        val grant = slot.granted
        // A claimed slot with no grant shows no action row. A claimable slot shows the button, and
        // every other status shows nothing here.
        if (status == SlotStatus.Claimed && grant != null) {
            GrantDetails(grant, onWardrobe, onMarketplace)
        } else if (status == SlotStatus.Claimable) {
            val label = claimButtonText(slot, advent, claiming)
            // Keyed on event and slot, so the same click lambda is reused across the per-second
            // recompositions until either one changes.
            val onClick = remember(event, slot) { { EventsRepository.claim(event, slot) } }
            // The button is enabled only when the slot is ready and no claim of any slot is in
            // progress, so at most one claim starts at a time.
            TextButton(
                label, onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
                style = ControlStyle.Primary, size = ControlSize.Large,
                enabled = ready && EventsRepository.claiming == null,
                fillWidth = true,
            )
        }
    }
}

/*
 * Builds the detail view of an event slot: a one-line status label and a card that checks off the
 * slot's requirements. detailStatus turns a slot's status into text, using the slot's closing time
 * while it is claimable or missed and its opening time while upcoming. Checklist takes the
 * requirement list and status from the caller, derives whether the slot is open and how many
 * requirements are met, and draws a header, one RequirementRow per requirement, and a note about
 * when progress counts.
 */
/**
 * The when covers every SlotStatus value, so adding a value to that enum forces a new label here.
 */
private fun detailStatus(slot: EventSlot, status: SlotStatus, now: Instant): String = when (status) {
    SlotStatus.Claimed -> "Claimed"
    SlotStatus.Claimable -> "Open for another ${span(now, slot.closesAt)}"
    SlotStatus.Missed -> "Closed on ${shortDate(slot.closesAt)}"
    SlotStatus.Unknown -> "Unavailable"
    SlotStatus.Upcoming -> "Opens on ${shortDate(slot.opensAt)} at ${localTime(slot.opensAt)}"
}

@Composable
private fun Checklist(requirements: List<RequirementProgress>, status: SlotStatus, advent: Boolean, onLinkAccount: () -> Unit) {
    val theme = PolyTheme.current
    val open = status == SlotStatus.Claimable
    val done = requirements.count { it.met }
    val finished = open && done == requirements.size
    Column(
        modifier = Modifier.fillMaxWidth().card(16.dp).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // For example, 3 of 3 met with status Upcoming still shows the warning-coloured
            // clipboard.
            if (finished) Icon("tick", null, modifier = Modifier.size(14.dp), color = socialSuccessColor)
            else Icon("clipboard", null, modifier = Modifier.size(14.dp), color = theme.warning)
            Text(
                if (advent) "To open this door" else "To claim this reward",
                style = theme.typography.body.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // An open slot with 2 of 3 met reads "2 of 3 done". Otherwise only the total is shown,
            // through plural.
            Text(
                if (open) "$done of ${requirements.size} done" else plural(requirements.size, "task"),
                style = theme.typography.small,
                color = theme.mutedText,
                maxLines = 1
            )
        }
        // The open flag is passed down so each row can tell a live slot from a closed one.
        requirements.forEach { RequirementRow(it, open, onLinkAccount) }
        // Requirements other than friends and linked accounts only count progress made while the slot is open
        if (requirements.any { it.type != RequirementType.Friends && it.type != RequirementType.LinkedAccount }) {
            // The wording switches tense on open, past for a live slot and future for one not yet
            // opened.
            Text(
                if (open) "Only progress since it opened counts." else "Only progress made after it opens will count.",
                style = theme.typography.small,
                color = theme.mutedText
            )
        }
    }
}

/*
 * Renders a compact Discord-link button for the events page from the shared link state, forcing an
 * events reload once a link exists. Clicking starts an in-app link, or calls the accounts callback
 * when linking is unavailable.
 */
@Composable
private fun LinkDiscordAction(onOpenAccounts: () -> Unit) {
    val state by DiscordLink.state.collectAsState()
    val canLink = DiscordLink.available()
    // Keyed on availability, so the link state is refreshed only when linking first becomes
    // available.
    LaunchedEffect(canLink) {
        if (canLink) DiscordLink.refresh()
    }
    // Re-runs whenever the link value changes, including first composition when already linked.
    LaunchedEffect(state.link) {
        if (state.link != null) EventsRepository.refresh(force = true)
    }
    // Nothing is shown once linked, or while the link state is still loading.
    when {
        state.link != null -> Unit
        canLink && !state.loaded -> Unit
        // While a link is in progress, the click cancels it instead of starting another.
        state.waiting -> TextButton("Cancel", onClick = DiscordLink::cancelLink, size = ControlSize.Compact)
        else -> TextButton(
            text = "Link Discord",
            onClick = {
                if (canLink) DiscordLink.startLink()
                else onOpenAccounts()
            },
            size = ControlSize.Compact,
            style = ControlStyle.Primary,
        )
    }
}

/*
 * Draws one event requirement as a row holding a status marker, the requirement's label and one
 * trailing element, with an optional progress bar underneath. The `met` flag decides the marker,
 * the label's colour and weight, and the bar's colour. The `open` flag only changes the ring
 * highlight and whether the generic Link button appears. Tapping either link action goes back to
 * the caller through `onLinkAccount`.
 */
@Composable
private fun RequirementRow(
    requirement: RequirementProgress,
    open: Boolean,
    onLinkAccount: () -> Unit,
) {
    val theme = PolyTheme.current
    // One read of `met` drives every met/unmet branch below, so the marker, text styling, trailing
    // element and bar colour always agree.
    val met = requirement.met
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (met) {
                Icon("tick", "Done", modifier = Modifier.size(14.dp), tint = socialSuccessColor)
            } else {
                // Empty ring marking an unmet requirement; highlighted while the event is open
                Box(
                    modifier = Modifier
                        .size(14.dp)
                        .semantics {
                        }
                        .border(1.5.dp, if (open) theme.warning else theme.mutedText, theme.circleShape),
                )
            }
            // `weight(1f)` lets the label take the width left in the row, so the marker sits at
            // the start and the trailing action or progress text at the end.
            Text(
                requirement.label(),
                modifier = Modifier.weight(1f),
                color = if (met) theme.mutedText else theme.textColor,
                typography = theme.typography.body.copy(
                    fontWeight = if (met) FontWeight.Normal else FontWeight.Medium,
                ),
                maxLines = 2,
            )
            // Only unmet linked-account requirements get a link action here; met ones, and all
            // other types, fall through to the progress text.
            if (!met && requirement.type == RequirementType.LinkedAccount) {
                // Discord is matched case-insensitively and gets its own action even when the
                // event is closed; other providers show a Link button only while open, and
                // otherwise nothing.
                if (requirement.provider.equals("discord", ignoreCase = true)) {
                    LinkDiscordAction(onOpenAccounts = onLinkAccount)
                } else if (open) {
                    TextButton(
                        text = "Link",
                        style = ControlStyle.Primary,
                        size = ControlSize.Compact,
                        onClick = onLinkAccount,
                    )
                }
            } else {
                val progress = requirement.progressText()
                // A null from `progressText` leaves the trailing slot empty.
                if (progress != null) Text(
                    progress,
                    color = if (met) theme.mutedText else theme.textColor,
                    typography = theme.typography.small,
                    maxLines = 1,
                )
            }
        }
        // The bar appears only when `share` returns a fraction. Its 22dp start padding equals the
        // 14dp marker plus the 8dp row spacing, so the bar lines up under the label.
        requirement.share()?.let { fraction ->
            ProgressBar(
                fraction = fraction,
                modifier = Modifier.fillMaxWidth().padding(start = 22.dp),
                color = if (met) socialSuccessColor else Color.Unspecified,
            )
        }
    }
}

/*
 * Builds the events panel header: the selected event's title, a back button, a chip row for
 * switching events and a countdown to the selected event's end. The caller owns the selection;
 * picks are reported only as event ids through onPick.
 */
@Composable
private fun EventsHeader(
    event: PlayerEvent?,
    events: List<PlayerEvent>,
    now: Instant,
    onBack: () -> Unit,
    onPick: (Int) -> Unit,
) {
    // With no selected event, the title falls back to "Events" and no countdown is shown.
    PanelHeader(
        title = event?.name ?: "Events",
        back = { BackButton(onBack) },
    ) {
        // Zero or one event shows no chips, since there is nothing to switch to.
        if (events.size > 1) {
            // Several rotations can run at once, so the player swaps lenses here.
            Row(
                Modifier.widthIn(max = CHIPS_MAX_WIDTH).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A chip is active when its id matches the selected event's id, so a null event
                // leaves every chip inactive.
                events.forEach { e ->
                    Chip(
                        e.name,
                        event?.id == e.id,
                        onClick = { onPick(e.id) },
                    )
                }
            }
        }
        event?.let {
            // The time comes from the caller's now, so the countdown changes only when the caller
            // recomposes with a new Instant.
            Text(
                "Ends in ${span(now, it.endsAt)}",
                Modifier.padding(horizontal = 8.dp),
                PolyTheme.current.mutedText,
                PolyTheme.current.typography.small,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}
