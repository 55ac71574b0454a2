/*
 * Shows the side panel that reveals a claimed event reward, with its parts staged on one shared
 * animation clock. ClaimReveal pins the opening instant, builds a timeline from the streak, and
 * runs the clock to the timeline's end once per event and slot. Each part fades and rises in
 * through the stage modifier as the clock passes that part's start. Closing happens only once: a
 * flag guards an exit fade that scales the panel alpha before the caller's onClose runs.
 * RevealActions chooses between an equip path, which runs equipCandidates then equipReward on the
 * client scope, and plain Done and browse buttons.
 */
package org.melmevik.polyplus.client.gui.events

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import org.melmevik.design.ui.a11y.Motion
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.EscapeCloses
import org.melmevik.design.ui.components.Icon
import org.melmevik.design.ui.components.ProgressBar
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticService
import org.melmevik.polyplus.client.events.SlotKey
import org.melmevik.polyplus.client.events.EventTheme
import org.melmevik.polyplus.client.events.eventStreak
import org.melmevik.polyplus.client.events.statusAt
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.gui.lobbyshell.LocalRootSize
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.card
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import org.melmevik.polyplus.client.lobby.LobbyAdvent
import org.melmevik.polyplus.client.lobby.LobbyCelebration
import org.melmevik.polyplus.client.lobby.LobbyFraming
import org.melmevik.polyplus.client.lobby.LobbyGift
import org.melmevik.polyplus.client.network.http.responses.EventGrant
import org.melmevik.polyplus.client.network.http.responses.EventReward
import org.melmevik.polyplus.client.network.http.responses.EventSlot
import org.melmevik.polyplus.client.network.http.responses.PlayerEvent
import org.melmevik.polyplus.client.network.http.responses.RewardType
import org.melmevik.polyplus.client.network.http.responses.SlotStatus
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Picks the note shown under the reward title from the grant's type, and a missing grant gives no
 * note. A coupon's expiry is parsed as an offset date-time; if it is missing or fails to parse,
 * the note falls back to the undated text instead of failing.
 */
private fun revealNote(grant: EventGrant?): String? = when (grant?.type) {
    null -> null
    RewardType.Cosmetic -> "It's in your wardrobe now."
    RewardType.Coupon -> grant.expiresAt
        ?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }
        ?.let { "Use it at checkout before ${shortDate(it)}." }
        ?: "Use it at checkout."
    RewardType.External -> grant.message ?: "We'll get this one to you outside the game."
    RewardType.Unknown -> "Update PolyPlus to see what you got."
}

/**
 * Default length in ms of one stage's fade and rise. The reward art uses the longer ART_MILLIS and
 * rises ArtRise instead of Rise.
 */
private const val STAGE_MILLIS = 280
private val Rise = 8.dp
private val ArtRise = 16.dp

/** Side panel shown after a slot is claimed: the reward, the event's progress and streak, and follow-up actions. */
@Composable
fun BoxScope.ClaimReveal(
    event: PlayerEvent,
    slot: EventSlot,
    theme: EventTheme,
    onBrowse: (() -> Unit)?,
    onClose: () -> Unit,
) {
    // Statuses and the streak are read at the moment the reveal opened, so they don't shift while it's on screen
    val opened = remember(event.id, slot.slot) { Instant.now() }
    // Both counts are recomputed on every recomposition, but always against the pinned opened
    // instant, so they stay steady while the panel is shown.
    val total = event.slots.size
    val claimed = event.slots.count { it.statusAt(opened) == SlotStatus.Claimed }
    val streak = remember(event.id, slot.slot) { eventStreak(event.slots, opened) }
    // The timeline is rebuilt only when the streak changes, and the streak is fixed for one event
    // and slot.
    val timeline = remember(streak) { RevealTimeline(streak) }

    // With reduced motion the clock starts at the timeline's end, so every stage is already at
    // full progress and the effect below skips animating.
    val clock = remember(event.id, slot.slot) { Animatable(if (Motion.reduced) timeline.end.toFloat() else 0F) }
    // Fades the panel out on close
    val exit = remember(event.id, slot.slot) { Animatable(1F) }
    // Set by the first close so that later Escape presses or button taps cannot start a second
    // fade or call onClose twice.
    val closing = remember(event.id, slot.slot) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Runs once per event and slot: it starts the matching lobby celebration, then drives the
    // reveal clock.
    LaunchedEffect(event.id, slot.slot) {
        val key = SlotKey(event.id, slot.slot)
        // Hand off from whatever put us here: the advent card's fly-out, else the gift chest when it
        // has an anchor, else the plain celebration
        if (!LobbyAdvent.open(key)) {
            if (LobbyGift.anchor != null) LobbyGift.open(key) else LobbyCelebration.celebrate()
        }
        if (clock.value < timeline.end) {
            // Linear easing keeps the clock value equal to the elapsed milliseconds, which is the
            // unit of the stage starts. The duration is only the time left, so with an end of 1500
            // and the clock at 600 the run lasts 900 ms.
            clock.animateTo(timeline.end.toFloat(), tween(timeline.end - clock.value.toInt(), easing = LinearEasing))
        }
    }

    // onClose runs only after the exit fade finishes, on the composition's coroutine scope. If the
    // panel leaves composition before the fade ends, that scope is cancelled and onClose does not
    // run from here.
    val close: () -> Unit = remember(closing, scope, exit, onClose) {
        {
            if (!closing.value) {
                closing.value = true
                scope.launch {
                    exit.animateTo(0F, tween(CLOSE_MILLIS))
                    onClose()
                }
            }
        }
    }
    // Escape runs the same fading close as the buttons
    EscapeCloses(close)
    // Panel alpha: eases in over the opening, scaled down by the exit fade
    val fade = remember(exit, clock) { { exit.value * eased(clock.value, 0, OPEN_MILLIS) } }
    val rootSize = LocalRootSize.current
    val marginPx = with(LocalDensity.current) { LobbyLayout.margin.toPx() }
    // Reports the panel's share of the root width, counting its width plus the outer margin and
    // capped at MAX_INSET. For example, a 300 px panel with a 20 px margin in a 1000 px root
    // reports 0.32. A root width of zero skips the report so the division never runs on zero.
    val onPositioned: (LayoutCoordinates) -> Unit = remember(rootSize, marginPx) {
        { coords ->
            if (rootSize.width > 0f) {
                LobbyFraming.setPanelInset(((coords.size.width + marginPx) / rootSize.width).coerceIn(0f, MAX_INSET))
            }
        }
    }
    // Clears the inset when the panel leaves composition or switches to another event or slot, so
    // the lobby framing does not keep a stale offset.
    DisposableEffect(event.id, slot.slot) { onDispose { LobbyFraming.setPanelInset(0f) } }

    // onGloballyPositioned sits after the width modifier and before the inner padding, so the
    // width it reports is the unit width. Alpha is read inside graphicsLayer, so the open and exit
    // fades redraw the layer without recomposing the column.
    Column(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(top = LobbyLayout.top, end = LobbyLayout.margin, bottom = LobbyLayout.rightColumnBottom)
            .width(LobbyLayout.unitWidth)
            .fillMaxHeight()
            .onGloballyPositioned(onPositioned)
            .graphicsLayer { alpha = fade() }
            .popup(PolyTheme.shape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val muted = PolyTheme.current.mutedText
        val small = PolyTheme.current.typography.small
        // The card shows what was actually granted when it differs from what the day advertised —
        // see shownReward
        val shown = remember(slot) { shownReward(slot.reward, slot.granted) }

        // The slot's label leads, kept to one line
        Text(
            text = slot.label(),
            modifier = Modifier.stage(clock, timeline.label),
            color = muted,
            style = small,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )

        // The reward art takes the room left over
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .stage(clock, timeline.art, ART_MILLIS, ArtRise)
                .card(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            RewardArt(shown, Modifier.fillMaxSize().padding(8.dp))
        }

        // The title and note share one stage and appear together after the art has started.
        Column(Modifier.fillMaxWidth().stage(clock, timeline.name), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = shown?.let { rewardTitle(it) } ?: "Reward",
                style = PolyTheme.current.typography.title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
            // Shows only when a grant exists, since revealNote returns null without one.
            revealNote(slot.granted)?.let { Text(it, color = muted, style = small, textAlign = TextAlign.Center, maxLines = 2) }
        }

        if (slot.requirements.isNotEmpty()) {
            // Starts 55 ms after the name stage so the requirements line trails the title. Each
            // label has its first letter lowercased so the labels read as one sentence.
            Row(Modifier.fillMaxWidth().stage(clock, timeline.name + 55), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon("tick", null, Modifier.size(12.dp), tint = socialSuccessColor)
                Text(
                    "You finished: ${slot.requirements.joinToString { it.label().replaceFirstChar(Char::lowercaseChar) }}",
                    modifier = Modifier.weight(1f),
                    style = small,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // derivedStateOf means recomposition happens only when the clock crosses the fill beat,
        // not on every animation frame.
        val countFilled by remember(timeline, clock) { derivedStateOf { clock.value >= timeline.fill } }
        // Before the fill beat the count shows one less, never below zero. For example, 4 claimed
        // out of 10 shows "3 of 10" until the clock reaches timeline.fill, then "4 of 10".
        val overlayClaimed = if (countFilled) claimed else (claimed - 1).coerceAtLeast(0)
        Row(Modifier.fillMaxWidth().stage(clock, timeline.progress), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Shows the count from before this claim, then steps up once the fill beat is reached
            Text(
                text = "$overlayClaimed of $total ${if (theme == EventTheme.Advent) "opened" else "claimed"}",
                style = small, color = muted, maxLines = 1, softWrap = false,
            )
            // An event with no slots shows an empty bar instead of dividing by zero.
            ProgressBar(
                fraction = if (total == 0) 0f else overlayClaimed.toFloat() / total,
                modifier = Modifier.weight(1f),
            )
        }

        // Streak line, shown from two in a row
        if (streak >= 2) {
            // The shown day count starts at 1 and gains one for each timeline.step ms past
            // timeline.count, capped at the streak. For example, with a streak of 5, a step of 70
            // and 150 ms past the count beat, it shows 1 + 2 = 3. It recomposes only when that
            // whole number changes.
            val shownDays by remember(timeline, clock) {
                derivedStateOf {
                    val elapsed = clock.value - timeline.count
                    // Counts up one day per step once the count beat starts
                    if (elapsed < 0f) 1 else minOf(streak, 1 + (elapsed / timeline.step).toInt())
                }
            }
            Row(Modifier.stage(clock, timeline.streak), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(STREAK_ICON, null, Modifier.size(14.dp), tint = PolyTheme.accent)
                Text(
                    text = if (theme == EventTheme.Advent) "${plural(shownDays.toLong(), "day")} in a row" else "$shownDays in a row",
                    style = PolyTheme.current.typography.body,
                    maxLines = 1, softWrap = false,
                )
            }
        }

        val grant = slot.granted
        // A null onBrowse stays null so the browse button is hidden. Otherwise browsing starts the
        // closing fade and calls the browse action right away, without waiting for the fade.
        RevealActions(
            reward = shown,
            grant = grant,
            theme = theme,
            onBrowse = remember(close, onBrowse) { onBrowse?.let { browse -> { close(); browse() } } },
            onDone = close,
            modifier = Modifier.fillMaxWidth().stage(clock, timeline.actions),
        )
    }
}

@Composable
private fun RevealActions(
    reward: EventReward?,
    grant: EventGrant?,
    theme: EventTheme,
    onBrowse: (() -> Unit)?,
    onDone: () -> Unit,
    modifier: Modifier,
) {
    // Without a grant both lists are empty, so only Done and the optional browse button can
    // appear.
    val pieces = grant?.let { equipCandidates(reward, it) } ?: emptyList()
    val emotes = grant?.emoteIds ?: emptyList()
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val code = grant?.code
        // Coupons show their code above the buttons
        if (grant?.type == RewardType.Coupon && code != null) {
            CouponCode(code)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The equip button is offered only for cosmetic grants with at least one piece or
            // emote to equip. Otherwise Done becomes the primary button.
            if (grant?.type == RewardType.Cosmetic && (pieces.isNotEmpty() || emotes.isNotEmpty())) {
                // The state resets when the grant changes. The button is enabled only while Idle,
                // so a second tap cannot start another equip while one is running or after it has
                // succeeded. A failure returns the state to Idle so the player can try again.
                var state by remember(grant) { mutableStateOf(EquipState.Idle) }
                TextButton(
                    when (state) {
                        EquipState.Idle -> "Equip now"
                        EquipState.Working -> "Equipping..."
                        EquipState.Done -> "Equipped"
                    },
                    {
                        state = EquipState.Working
                        // Prefer the advertised cosmetic when it came as an emote
                        val emote = reward?.cosmeticId?.takeIf { it in emotes } ?: emotes.firstOrNull()
                        equipReward(pieces, emote) { ok -> state = if (ok) EquipState.Done else EquipState.Idle }
                    },
                    Modifier.weight(1f),
                    ControlStyle.Primary,
                    ControlSize.Large,
                    state == EquipState.Idle,
                    true,
                )
                // Done steps down to the secondary style here so that equipping is the primary
                // action.
                TextButton("Done", onDone, Modifier.weight(1f), ControlStyle.Secondary, ControlSize.Large, true, true)
            } else {
                TextButton("Done", onDone, Modifier.weight(1f), ControlStyle.Primary, ControlSize.Large, true, true)
                if (onBrowse != null) {
                    TextButton(
                        if (theme == EventTheme.Advent) "See all doors" else "See all",
                        onBrowse,
                        Modifier.weight(1f),
                        ControlStyle.Secondary,
                        ControlSize.Large,
                        true,
                        true,
                    )
                }
            }
        }
    }
}

/**
 * The reward to show: the advertised one when it agrees with the grant's type, ids, name and
 * preview, otherwise one built from the grant itself.
 */
private fun shownReward(reward: EventReward?, grant: EventGrant?): EventReward? {
    // Without a grant, the advertised reward is shown unchanged, and it may be null.
    if (grant == null) return reward
    val granted = grant.cosmeticIds + grant.emoteIds
    // A missing advertised id, or a grant with no ids, passes the id check. For example,
    // advertised cosmetic 12 matches a grant of [12, 40]. Against [40] it does not match, and the
    // reward is rebuilt showing id 40.
    val matches = reward != null && reward.type == grant.type &&
        (reward.cosmeticId == null || granted.isEmpty() || reward.cosmeticId in granted) &&
        (grant.name == null || grant.name == reward.name) &&
        (grant.previewUrl == null || grant.previewUrl == reward.previewUrl)
    // The rebuilt reward takes the first granted id, and cosmetic ids come before emote ids in
    // that list.
    return if (matches) reward else EventReward(grant.type, granted.firstOrNull(), grant.name, grant.message, grant.previewUrl)
}

/**
 * Granted cosmetics that aren't emotes, with the advertised one first. With none granted, falls
 * back to the advertised cosmetic unless it is an emote.
 */
private fun equipCandidates(reward: EventReward?, grant: EventGrant): List<Int> {
    val preferred = reward?.cosmeticId
    // For example, with preferred 7, cosmeticIds [3, 7, 9] and emoteIds [9], this gives [3, 7] and
    // the result is [7, 3].
    val granted = grant.cosmeticIds.filter { it !in grant.emoteIds }
    return if (granted.isEmpty()) {
        listOfNotNull(preferred?.takeIf { it !in grant.emoteIds })
    } else if (preferred != null && preferred in granted) {
        listOf(preferred) + granted.filter { it != preferred }
    } else {
        granted
    }
}

/**
 * Equips one piece per body slot out of [pieces] and the emote, then reports success on the main
 * thread. Fails if the account changes meanwhile.
 */
private fun equipReward(pieces: List<Int>, emote: Int?, onResult: (Boolean) -> Unit) {
    // The account is captured before launching so the work can be refused if the player switches
    // accounts partway through.
    val owner = ClientPlatform.localPlayerUuid()
    PolyPlusClient.SCOPE.launch {
        val result = try {
            // The player's cosmetics are refreshed before the account check and before any equip
            // call.
            CosmeticCatalog.refreshPlayer()
            check(ClientPlatform.localPlayerUuid() == owner) { "Account changed" }
            // Waits for the skin model when one is reported, otherwise uses the current value. The
            // equip target for each definition depends on it.
            val slim = ClientPlatform.awaitLocalSkinSlim() ?: ClientPlatform.localSkinSlim()
            // Ids without a definition or an equip target are dropped. Only the first id per equip
            // slot is kept, so an advertised piece placed first by equipCandidates wins its slot.
            val bySlot = pieces
                .mapNotNull { id ->
                    CosmeticCatalog.getCosmeticDefinition(id)?.let { definition ->
                        CosmeticService.equipTarget(definition, slim).getOrNull()?.let { (slot, _) -> slot to id }
                    }
                }
                .distinctBy { it.first }
                .map { it.second }
            // With no emote chosen, falls back to the first piece that has an emote definition.
            val emoteId = emote ?: pieces.firstOrNull { CosmeticCatalog.getEmoteDefinition(it) != null }
            // check throws inside the try, so "nothing to equip" becomes an ordinary failure
            // result.
            check(bySlot.isNotEmpty() || emoteId != null) { "Nothing to equip" }
            if (bySlot.isNotEmpty()) {
                // Pieces are equipped before the emote, and a failure here skips the emote
                // entirely.
                CosmeticService.equipPieces(bySlot).getOrThrow()
            }
            if (emoteId != null) {
                CosmeticService.equipEmote(emoteId).getOrThrow()
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // A cancelled job stops here instead of reporting a failure
        if (result.exceptionOrNull() is CancellationException) {
            // ensureActive throws only if this job was itself cancelled. A cancellation exception
            // from elsewhere while the job is still active is reported as a failure.
            currentCoroutineContext().ensureActive()
        }
        ClientPlatform.runOnMain {
            // The account is checked again on the main thread. A switched account reports failure
            // silently, with no error message.
            if (ClientPlatform.localPlayerUuid() != owner) {
                onResult(false)
                return@runOnMain
            }
            result.exceptionOrNull()?.let { SocialErrors.emit("Couldn't equip it. Try again from your wardrobe.", it) }
            onResult(result.isSuccess)
        }
    }
}

/** Fades and lifts a part in as the clock passes its start. */
private fun Modifier.stage(
    clock: Animatable<Float, AnimationVector1D>,
    start: Int,
    length: Int = STAGE_MILLIS,
    rise: Dp = Rise,
): Modifier = graphicsLayer {
    // Alpha and offset are read inside graphicsLayer, so each frame only redraws the layer. For
    // example, at p = 0.5 with the default rise, the part sits 4 dp low at half opacity.
    val p = eased(clock.value, start, length)
    alpha = p; translationY = (1f - p) * rise.toPx()
}

/** Eased progress of the clock through [start, start + length]. */
private fun eased(clock: Float, start: Int, length: Int): Float =
    FastOutSlowInEasing.transform(((clock - start) / length).coerceIn(0f, 1f))

/**
 * The open fade is measured on the reveal clock from zero, while the close fade runs on its own
 * animation, from 1 down to 0.
 */
private const val OPEN_MILLIS = 180
private const val CLOSE_MILLIS = 120

/**
 * Icon name passed to Icon for the streak line.
 */
private const val STREAK_ICON = "star-filled"
/**
 * Timing constants in milliseconds, the same unit as the reveal clock.
 */
private const val GAP_MILLIS = 110

private const val ART_MILLIS = 420
private const val FILL_DELAY_MILLIS = 140
private const val COUNT_DELAY_MILLIS = 120

private const val COUNT_STEP_MILLIS = 70
private const val COUNT_MAX_MILLIS = 560

/** Largest share of the root width the panel reports to LobbyFraming. */
private const val MAX_INSET = 0.45f
