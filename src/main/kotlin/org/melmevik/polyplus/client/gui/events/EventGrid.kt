/*
 * Draws an event's rewards as a board of square door tiles with a summary header above them.
 * SlotGrid sorts the slots by opening time and sizes the board with fitGrid, or with wrapGrid once
 * tiles would shrink below MinTile. It hands each tile its marks and a staggered entrance
 * modifier, all driven by one shared Animatable. Each SlotTile builds a DoorState through
 * rememberDoorState, which compares the door against EventsRepository's justOpened and claiming
 * keys and calls settle once a claimed door is shown open. The tile stacks the reward layer under
 * TileFace and cross-fades the two by the reveal value.
 */
package org.melmevik.polyplus.client.gui.events

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.design.ui.a11y.Motion
import org.melmevik.design.ui.components.Badge
import org.melmevik.design.ui.components.BadgeStyle
import org.melmevik.design.ui.components.BadgeTone
import org.melmevik.design.ui.components.Icon
import org.melmevik.design.ui.components.ProgressBar
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.control
import org.melmevik.design.ui.components.rememberHoverState
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.events.EventTheme
import org.melmevik.polyplus.client.events.EventsRepository
import org.melmevik.polyplus.client.events.SlotKey
import org.melmevik.polyplus.client.events.daily
import org.melmevik.polyplus.client.events.day
import org.melmevik.polyplus.client.events.eventStreak
import org.melmevik.polyplus.client.events.readyAt
import org.melmevik.polyplus.client.events.statusAt
import org.melmevik.polyplus.client.gui.SocialSuccessColor
import org.melmevik.polyplus.client.gui.lobbyshell.cardFrame
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.rowFrame
import org.melmevik.polyplus.client.network.http.responses.EventSlot
import org.melmevik.polyplus.client.network.http.responses.PlayerEvent
import org.melmevik.polyplus.client.network.http.responses.SlotStatus
import java.time.Instant
import java.time.ZoneId
import kotlin.math.max

/**
 * Length in milliseconds of the reveal played when a door turns claimed right after being opened.
 */
private const val REVEAL_MILLIS = 360

/**
 * Time in milliseconds each tile takes to rise and fade in during the board's entrance.
 */
private const val ENTRANCE_MILLIS = 260

/**
 * Delay between one tile's entrance start and the next; with 10 slots the whole entrance lasts 260
 * + 9 × 18 = 422 ms.
 */
private const val ENTRANCE_STAGGER_MILLIS = 18

/**
 * One sweep of the ready-door outline pulse; RepeatMode.Reverse makes a full low-high-low cycle
 * take twice this.
 */
private const val BREATHE_MILLIS = 1_600

/**
 * Outline alpha bounds of the ready pulse, swept between this and BREATHE_HIGH.
 */
private const val BREATHE_LOW = 0.2f

private const val BREATHE_HIGH = 0.75f

/**
 * Icon names: the star beside the streak count and the arrow closing the task line.
 */
private const val STREAK_ICON = "star-filled"
private const val ARROW_ICON = "right-arrow"

/** Door label for the day that has just opened. */
private const val TODAY_LABEL = "Today"

/** Below this tile width an open door's task badge drops its icon. */
private val TaskIconMin = 84.dp

/**
 * Spacing both between tiles in a row and between rows; fitGrid and wrapGrid subtract it before
 * sharing out the space.
 */
private val TileGap = 10.dp

/**
 * Largest a tile may grow, however much room the board has.
 */
private val MaxTile = 132.dp

/**
 * Smallest packed tile size; below it the board switches to wrapGrid and scrolls.
 */
private val MinTile = 52.dp

/**
 * How far below its place the reward layer starts when a door is revealed.
 */
private val RevealRise = 6.dp

/**
 * How far below its place a tile starts in the entrance.
 */
private val EntranceRise = 8.dp

/**
 * The left panel: every reward of the event as a grid of doors.
 *
 * The tiles size to the board rather than to a fixed width. A column count is chosen for the space
 * available (see [fitGrid]) and every tile takes an equal share; a board too crowded to read wraps
 * and scrolls instead.
 */
@Composable
fun SlotGrid(
    event: PlayerEvent,
    theme: EventTheme,
    selected: EventSlot?,
    now: Instant,
    held: SlotKey?,
    onSelect: (EventSlot) -> Unit,
    modifier: Modifier,
) {
    // The chunking into rows and the stagger index below both follow this opening order; the list
    // is re-sorted only when the slots list changes.
    val slots = remember(event.slots) { event.slots.sortedBy(EventSlot::opensAt) }

    // Doors rise and fade in turn when the event opens, so a board of unknowns doesn't pop into
    // existence all at once
    val entrance = remember { Animatable(if (Motion.reduced) Float.MAX_VALUE else 0f) }
    // The last tile starts at (size − 1) × stagger and runs one tile's duration; max keeps an
    // empty board at ENTRANCE_MILLIS instead of going negative.
    val entranceEnd = ENTRANCE_MILLIS + (max(slots.size - 1, 0) * ENTRANCE_STAGGER_MILLIS)
    // Keyed on whether there are slots, so the entrance runs when the first slots arrive rather
    // than on every refresh.
    LaunchedEffect(slots.isNotEmpty()) {
        // Skips when the clock already passed the end, which covers the Float.MAX_VALUE start used
        // when Motion.reduced is set and any relaunch after the snap below.
        if (slots.isEmpty() || entrance.value >= entranceEnd.toFloat()) return@LaunchedEffect
        // Linear so the clock reads directly as elapsed milliseconds; each tile applies its own
        // easing in entering.
        entrance.animateTo(entranceEnd.toFloat(), tween(entranceEnd, easing = LinearEasing))
        // Parks the clock far past every tile's window, so a tile beyond the timeline, such as a
        // slot added later, shows fully at once.
        entrance.snapTo(Float.MAX_VALUE)
    }

    // The held door of this event is left out of the summary's count and nudge
    val counted = when {
        // The held key names an event as well as a slot, so a held door of another event never
        // removes a slot here.
        held == null || held.eventId != event.id -> slots
        else -> slots.filterNot { it.slot == held.slot }
    }
    // taskNudge sees the board without the held door.
    val nudge = taskNudge(counted, theme == EventTheme.Advent, now)

    Column(
        modifier = modifier.panel().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // total counts every slot while the counted list drops the held door, so the header can
        // read 3 of 10 with the held door outside the 3.
        GridSummary(
            total = slots.size,
            slots = counted,
            theme = theme,
            now = now,
            nudge = nudge,
            onSelect = onSelect,
        )

        // Whatever height is left after the header
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // Found once per board, not once per tile
            val next = slots.firstOrNull { statusAt(it, now) == SlotStatus.Upcoming }
            // The system zone decides which calendar day now falls on, and the same zone dates
            // each slot below.
            val zone = ZoneId.systemDefault()
            val date = now.atZone(zone).toLocalDate()
            // Today's door is the latest door already open and not Upcoming, kept only if it
            // opened on the same local date as now; a door that opened yesterday gets no today
            // mark.
            val today = slots.lastOrNull { !it.opensAt.isAfter(now) && statusAt(it, now) != SlotStatus.Upcoming }
                ?.takeIf { it.opensAt.atZone(zone).toLocalDate() == date }
            // next and today are compared by identity, since both were picked from this same slots
            // list.
            val marks = { slot: EventSlot ->
                TileMarks(
                    selected = slot.slot == selected?.slot,
                    next = slot === next,
                    today = slot === today,
                    held = held == SlotKey(event.id, slot.slot),
                )
            }
            // Staggered fade-in for the tile at the given position on the board
            val entering = { index: Int ->
                val start = index * ENTRANCE_STAGGER_MILLIS
                Modifier.graphicsLayer {
                    // Tile progress is the shared clock minus this tile's start, over one tile's
                    // duration, clamped; for index 3 the start is 54 ms, so at a clock of 184 the
                    // tile is at 0.5.
                    val done = ((entrance.value - start) / ENTRANCE_MILLIS.toFloat()).coerceIn(0f, 1f)
                    // Eased per tile so each one slows into place independently of the others.
                    val shown = FastOutSlowInEasing.transform(done)
                    alpha = shown
                    // Rises into place as it appears
                    translationY = (1f - shown) * EntranceRise.toPx()
                }
            }
            // First tries to fit the whole board into the box without scrolling.
            val packed = fitGrid(
                count = slots.size,
                width = maxWidth,
                height = maxHeight,
                gap = TileGap,
                max = MaxTile,
            )
            // A board that can't be read at any width scrolls instead of crushing its tiles into
            // illegibility
            val crowded = packed.cell < MinTile
            val fit = when {
                // Columns now depend only on width, each at least MinTile, and rows run past the
                // height into the scroll.
                crowded -> wrapGrid(width = maxWidth, gap = TileGap, min = MinTile)
                else -> packed
            }
            // Remembered unconditionally, so the scroll position survives the board switching
            // between packed and crowded.
            val scroll = rememberScrollState()
            Column(
                modifier = when {
                    crowded -> Modifier.fillMaxSize().verticalScroll(scroll)
                    else -> Modifier
                },
                verticalArrangement = Arrangement.spacedBy(TileGap),
            ) {
                // Each row takes fit.columns slots in opening order; a short last row keeps its
                // tiles at the start.
                slots.chunked(fit.columns).forEachIndexed { rowIndex, row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(TileGap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // rowIndex × columns + column equals the tile's index in slots, which sets
                        // its place in the entrance order.
                        row.forEachIndexed { column, slot ->
                            SlotTile(
                                event = event,
                                slot = slot,
                                theme = theme,
                                now = now,
                                marks = marks(slot),
                                size = fit.cell,
                                modifier = entering(rowIndex * fit.columns + column),
                            ) { onSelect(slot) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Header row of the board: the nearest task, the cadence of the event, the streak and the progress.
 */
@Composable
private fun GridSummary(
    total: Int,
    slots: List<EventSlot>,
    theme: EventTheme,
    now: Instant,
    nudge: TaskNudge?,
    onSelect: (EventSlot) -> Unit,
) {
    // Claimed count and streak come from the counted list, which leaves out the held door.
    val claimed = slots.count { statusAt(it, now) == SlotStatus.Claimed }
    val streak = eventStreak(slots, now)
    val advent = theme == EventTheme.Advent

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (nudge != null) {
            TaskLine(nudge) { onSelect(nudge.slot) }
        }

        // The first slot's opening time and window word the cadence for the whole event.
        val typical = slots.firstOrNull()
        Text(
            text = when {
                // With no slots the cadence text is blank.
                typical == null -> ""
                // Advent boards for which daily is true get the every-day wording; other advent
                // boards get the per-door wording and other themes the window-only wording.
                advent && daily(slots) -> "A new door opens every day at ${localTime(typical.opensAt)} and stays open for ${windowText(typical)}."
                advent -> "Each door opens at ${localTime(typical.opensAt)} and stays open for ${windowText(typical)}."
                else -> "Each reward stays open for ${windowText(typical)} once it opens."
            },
            // Takes the width the rest of the row leaves over
            modifier = Modifier.weight(1f),
            color = PolyTheme.current.mutedText,
            style = PolyTheme.current.typography.small,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A streak is shown only from two on.
        if (streak >= 2) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(STREAK_ICON, null, Modifier.size(12.dp), tint = PolyTheme.accent)
                Text(
                    text = if (advent) "$streak-day streak" else "$streak in a row",
                    style = PolyTheme.current.typography.small,
                    maxLines = 1,
                )
            }
        }
        // Measures the claimed count against every slot, held door included.
        Text(
            text = "$claimed of $total " + if (advent) "opened" else "claimed",
            color = PolyTheme.current.mutedText,
            style = PolyTheme.current.typography.small,
            maxLines = 1,
        )
        // Guards a board with no slots, where the division would give NaN; 3 claimed of 10 fills
        // 0.3 of the bar.
        ProgressBar(
            fraction = if (total == 0) 0f else claimed / total.toFloat(),
            modifier = Modifier.width(96.dp),
        )
    }
}

/**
 * The nearest task as a clickable line. Clicking selects the door rather than claiming it.
 */
@Composable
fun TaskLine(nudge: TaskNudge, onSelect: () -> Unit) {
    // The hover state lights rowFrame, and hoverable keeps it updated from pointer events.
    val hover = rememberHoverState()
    val shape = PolyTheme.shape(8.dp)
    // The nudge text also serves as the label handed to control.
    Row(
        modifier = Modifier
            .rowFrame(false, hover.hovered, shape)
            .hoverable(hover.interactionSource)
            .control(nudge.text, shape = shape, onClick = onSelect)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon("clipboard", null, Modifier.size(14.dp), tint = PolyTheme.current.warning)
        Text(
            text = nudge.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = PolyTheme.current.typography.body.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Medium),
        )
        Icon(ARROW_ICON, null, Modifier.size(12.dp), tint = PolyTheme.current.mutedText)
    }
}

/**
 * Gathers a tile's status, readiness, claiming flag and animations into one DoorState, remembering
 * the reveal per event and slot.
 */
@Composable
private fun rememberDoorState(event: PlayerEvent, slot: EventSlot, now: Instant, marks: TileMarks): DoorState {
    // Keyed by event and slot so the key, and the reveal remembered under it, follows the door
    // rather than the tile's place.
    val key = remember(event.id, slot.slot) { SlotKey(event.id, slot.slot) }
    val status = statusAt(slot, now)
    val ready = readyAt(slot, now)
    // Only the one door named by EventsRepository's keys plays its reveal or shows as claiming.
    val opening = EventsRepository.justOpened == key
    // A held door counts as claiming too, which hides its Ready badge and stops its pulse.
    val claiming = EventsRepository.claiming == key || marks.held
    // A door already claimed starts open; one that was just opened plays its reveal
    val reveal = remember(key) { Animatable(if (status == SlotStatus.Claimed && !opening) 1f else 0f) }
    // Reruns when status, opening or held changes; a held door snaps shut even if it is claimed.
    LaunchedEffect(status, opening, marks.held) {
        if (status == SlotStatus.Claimed && !marks.held) {
            // Only a door just opened animates; a door found already claimed, or any door while
            // Motion.reduced is set, snaps open.
            if (opening && !Motion.reduced) {
                reveal.animateTo(1f, tween(REVEAL_MILLIS, easing = FastOutSlowInEasing))
            } else {
                reveal.snapTo(1f)
            }
            // settle runs once the door shows open, whether it animated or snapped.
            EventsRepository.settle(key)
        } else {
            // Anything not claimed, or held, shows its face fully.
            reveal.snapTo(0f)
        }
    }
    // A ready door that isn't selected or being claimed pulses its outline
    val breathe = if (ready && !marks.selected && !claiming) {
        // The pulse exists only while the condition holds; otherwise breathe is null and no
        // outline is drawn.
        Motion.animateInfiniteFloat(
            BREATHE_LOW,
            BREATHE_HIGH,
            infiniteRepeatable(tween(BREATHE_MILLIS, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            "readyBreathe",
        )
    } else {
        null
    }
    return DoorState(key, status, ready, claiming, reveal, breathe)
}

/**
 * One square door whose click always selects it and, when readyAt reported it ready, also asks
 * EventsRepository to claim it.
 */
@Composable
private fun SlotTile(
    event: PlayerEvent,
    slot: EventSlot,
    theme: EventTheme,
    now: Instant,
    marks: TileMarks,
    size: Dp,
    modifier: Modifier,
    onSelect: () -> Unit,
) {
    val state = rememberDoorState(event, slot, now, marks)
    val status = state.status
    val reveal = state.reveal
    val advent = theme == EventTheme.Advent
    val hover = rememberHoverState()
    val accent = PolyTheme.accent
    val shape = PolyTheme.shape(16.dp)
    val breathe = state.breathe
    Box(
        modifier = modifier
            .size(size)
            .cardFrame(marks.selected, hover.hovered)
            .drawWithContent {
                // Content first, so the pulsing outline lands on top of the card.
                drawContent()
                if (breathe != null) {
                    // The outline uses the same 16 dp shape as the control, and its alpha is read
                    // from breathe during drawing.
                    drawOutline(
                        shape.createOutline(this.size, layoutDirection, this),
                        color = accent,
                        alpha = breathe.value,
                        style = Stroke(2.dp.toPx()),
                    )
                }
            }
            .hoverable(hover.interactionSource)
            .control(
                tileDescription(slot, status, state.ready, advent, marks.today, now),
                onClick = {
                    onSelect()
                    if (state.ready) EventsRepository.claim(event, slot)
                },
                selected = marks.selected,
                shape = shape,
            ),
    ) {
        // The reward layer exists only for claimed doors and sits beneath the face.
        if (status == SlotStatus.Claimed) {
            // The opened door: the reward rises into place as the face fades away
            Box(
                Modifier.matchParentSize().graphicsLayer {
                    // As reveal goes 0 to 1 the layer fades in and rises from RevealRise to its
                    // place; at 0.5 it is half visible and 3 dp low.
                    alpha = reveal.value
                    translationY = (1f - reveal.value) * RevealRise.toPx()
                },
            ) {
                RewardArt(
                    slot.reward,
                    Modifier.fillMaxSize().padding(start = 10.dp, top = 26.dp, end = 10.dp, bottom = 10.dp),
                )
                // Today's door swaps its label for the Today text in the accent colour.
                Text(
                    text = if (marks.today) TODAY_LABEL else tileLabel(slot, advent),
                    modifier = Modifier.align(Alignment.TopStart).padding(10.dp),
                    color = if (marks.today) accent else PolyTheme.current.mutedText,
                    style = PolyTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(
                    "tick",
                    "Claimed",
                    Modifier.align(Alignment.TopEnd).padding(10.dp).size(14.dp),
                    tint = SocialSuccessColor,
                )
            }
        }
        // The face fades out as the reward fades in and leaves composition once reveal reaches 1;
        // held doors keep reveal at 0 and so keep their face.
        if (reveal.value < 1f) {
            TileFace(
                slot = slot,
                state = state,
                marks = marks,
                advent = advent,
                now = now,
                width = size,
                modifier = Modifier.matchParentSize().graphicsLayer { alpha = 1f - reveal.value },
            )
        }
    }
}

/**
 * The closed side of a door: a lock or Today mark, the label, and a bottom stack of Ready badge,
 * task badge and timing text.
 */
@Composable
private fun TileFace(
    slot: EventSlot,
    state: DoorState,
    marks: TileMarks,
    advent: Boolean,
    now: Instant,
    width: Dp,
    modifier: Modifier,
) {
    val theme = PolyTheme.current
    val status = state.status
    val missed = status == SlotStatus.Missed
    val upcoming = status == SlotStatus.Upcoming
    // A claiming door shows its timing text instead of the Ready badge.
    val badge = state.ready && !state.claiming
    // Tasks show only on doors neither claiming nor ready, and doorTaskText may still return null.
    val task = if (!state.claiming && !state.ready) doorTaskText(slot, status) else null
    // Claiming wins over every status; the countdown shows only on the next door to open, so a
    // board shows at most one.
    val timing = when {
        state.claiming -> if (advent) "Opening..." else "Claiming..."
        missed -> "Missed"
        upcoming && marks.next -> "In " + span(now, slot.opensAt)
        else -> null
    }
    // Missed doors dim the whole face by the theme's disabled alpha.
    Box(
        modifier
            .graphicsLayer { alpha = if (missed) theme.disabledAlpha else 1f }
            .padding(10.dp),
    ) {
        // Upcoming doors show a lock in the corner; the Today text appears only on doors that
        // aren't upcoming.
        if (upcoming) {
            Icon("lock", null, Modifier.align(Alignment.TopEnd).size(14.dp), tint = theme.mutedText)
        } else if (marks.today) {
            Text(
                text = TODAY_LABEL,
                modifier = Modifier.align(Alignment.TopStart),
                color = PolyTheme.accent,
                style = theme.typography.small.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
            )
        }
        // Advent doors with a day show the number large; other doors show their label at body size
        // over up to two lines.
        Text(
            text = tileLabel(slot, advent),
            modifier = Modifier.align(Alignment.Center),
            color = if (!upcoming && !missed) theme.textColor else theme.mutedText,
            style = if (advent && slot.day != null) {
                theme.typography.title.copy(fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            } else {
                theme.typography.body.copy(fontWeight = FontWeight.Medium)
            },
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
        Column(
            Modifier.align(Alignment.BottomCenter),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (badge) {
                Badge("Ready", tone = BadgeTone.Accent, style = BadgeStyle.Solid)
            }
            task?.let {
                // Upcoming doors get an outlined task badge and open doors a tinted one.
                Badge(
                    it,
                    tone = BadgeTone.Warning,
                    style = if (upcoming) BadgeStyle.Hairline else BadgeStyle.Tint,
                    // Narrow open doors drop the icon so the task text keeps its room
                    icon = if (upcoming || width >= TaskIconMin) "clipboard" else null,
                )
            }
            timing?.let {
                Text(
                    text = it,
                    color = theme.mutedText,
                    style = theme.typography.small,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Advent doors are named by their day of the month, such as 24, and fall back to label when
 * slot.day is null.
 */
private fun tileLabel(slot: EventSlot, advent: Boolean): String =
    if (advent) slot.day?.dayOfMonth?.toString() ?: slot.label() else slot.label()

/** What a screen reader announces for the tile. */
private fun tileDescription(
    slot: EventSlot,
    status: SlotStatus,
    ready: Boolean,
    advent: Boolean,
    today: Boolean,
    now: Instant,
): String {
    // Unlike the face, this ignores the claiming state, so a door being claimed is still read with
    // its status and tasks.
    val tasks = doorTaskText(slot, status)
    // Ready is checked first, so a ready door reads as ready to open or claim whatever its status.
    val state = when {
        ready -> if (advent) "ready to open" else "ready to claim"
        status == SlotStatus.Claimable -> if (tasks != null) "open, $tasks" else "open"
        status == SlotStatus.Claimed -> "claimed"
        status == SlotStatus.Missed -> "missed"
        status == SlotStatus.Upcoming ->
            if (tasks != null) "opens in ${span(now, slot.opensAt)}, $tasks" else "opens in ${span(now, slot.opensAt)}"
        else -> "unavailable"
    }
    // The door's label always leads, followed by today when marked and then the state phrase.
    return if (today) "${slot.label()}, today, $state" else "${slot.label()}, $state"
}

/**
 * As many columns of at least [min] as fit in [width]; the cells share the width equally.
 */
fun wrapGrid(width: Dp, gap: Dp, min: Dp): GridFit {
    // n columns need n × min plus (n − 1) gaps, so n fits while n ≤ (width + gap) / (min + gap);
    // 300 dp with gap 10 and min 52 gives 310 / 62 = 5, and never fewer than one.
    val columns = ((width + gap) / (min + gap)).toInt().coerceAtLeast(1)
    // The leftover width is shared out equally: (300 − 40) / 5 = 52 dp per cell.
    val cell = (width - gap * (columns - 1)) / columns
    // A single column on a box narrower than min keeps the box's width, and the clamp keeps a
    // negative width at zero.
    return GridFit(columns = columns, cell = cell.coerceAtLeast(0.dp))
}

/**
 * Picks the column count at which [count] square cells come out largest within [width] by [height],
 * capped at [max]. On a tie the fewer columns win.
 */
fun fitGrid(count: Int, width: Dp, height: Dp, gap: Dp, max: Dp): GridFit {
    // With no slots the grid is one column of zero-size cells.
    if (count <= 0) return GridFit(columns = 1, cell = 0.dp)

    // Starting at zero lets any positive cell win, and the strict comparison below keeps the
    // fewer-column choice on a tie.
    var best = GridFit(columns = 1, cell = 0.dp)
    for (columns in 1..count) {
        // Ceiling division: 10 slots over 4 columns need 3 rows.
        val rows = (count + columns - 1) / columns
        val byWidth = (width - gap * (columns - 1)) / columns
        val byHeight = (height - gap * (rows - 1)) / rows
        // For 10 slots in 600 × 300 dp with gap 10, 4 columns give min(142.5, 93.3), 5 give
        // min(112, 145) = 112 and 6 give 91.7, so 5 columns win under the 132 cap.
        val cell = minOf(byWidth, byHeight, max)
        // Once several counts reach the cap they tie, so the fewest columns hitting it are kept;
        // if no count yields a positive cell, one column of zero stays.
        if (cell > best.cell) best = GridFit(columns = columns, cell = cell)
    }
    // The clamp keeps a cell from ever going below zero.
    return GridFit(columns = best.columns, cell = best.cell.coerceAtLeast(0.dp))
}
