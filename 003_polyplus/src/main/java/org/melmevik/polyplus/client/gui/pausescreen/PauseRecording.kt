/*
 * Shows screen-recording controls on the pause screen, either as a bar tile or as a card row.
 * readView turns the replay providers into one snapshot: an idle view listing the providers that
 * can start, a live view of the active recording, or null when nothing should show.
 * rememberRecording polls that snapshot every quarter second and passes a refresh callback to the
 * controls, so a click shows at once rather than on the next poll. StartTool and LiveControls call
 * the provider through safe, so any exception from a provider is swallowed. Starting or finishing
 * a recording then calls closeIfCurrent on the screen.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.math.cos
import kotlinx.coroutines.delay
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPopup
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.rowFrame
import org.melmevik.polyplus.compat.replay.RecordingState
import org.melmevik.polyplus.compat.replay.ReplayProvider
import org.melmevik.polyplus.compat.replay.ReplayProviders

// Poll interval for the recording state.
private const val TICK_MILLIS = 250L

// How long the discard control stays armed before it disarms itself.
private const val DISCARD_ARM_MILLIS = 3000L

// Period of the recording dot's pulse.
private const val PULSE_NANOS = 1_600_000_000.0

/**
 * Bar controls are 32dp with 16dp icons and card controls are 24dp with 13dp icons. ChipButton
 * gives corner radius 10dp only when the size is above 24dp, so bar controls get 10dp corners and
 * card controls get 6dp.
 */
private val BAR_CONTROL = 32.dp
private val BAR_CONTROL_ICON = 16.dp
private val CARD_CONTROL = 24.dp
private val CARD_CONTROL_ICON = 13.dp

// Width of the glyph column in card rows.
internal val CARD_GLYPH: Dp = 16.dp

/** Runs [block], returning [fallback] if it throws. */
private inline fun <T> safe(fallback: T, block: () -> T): T = runCatching(block).getOrDefault(fallback)

/**
 * Reads the current recording state from the replay providers. Any failure while
 * reading yields null; failing provider queries fall back individually.
 */
private fun readView(): RecordingView? = safe(null) {
    val providers = ReplayProviders.available
    // Returning null during a replay hides every recording control while one is being watched.
    if (providers.isEmpty() || ReplayProviders.inReplay) return@safe null
    val provider = ReplayProviders.recordingProvider
    // If reading the recording throws, state is null and the code falls through to the idle branch
    // as if nothing were recording.
    val state = provider?.let { safe<RecordingState?>(null) { it.recording } }
    if (provider != null && state != null) {
        // Elapsed time is truncated to whole seconds by integer division, so 61999 ms gives 61. A
        // null elapsedMillis stays null, and the time is then not shown.
        LiveView(
            provider = provider,
            paused = state.paused,
            elapsedSeconds = state.elapsedMillis?.let { it / 1000 },
            canPause = safe(false) { provider.canPause },
            canDiscard = safe(false) { provider.canDiscard },
        )
    } else {
        // Only providers whose canStart is true become starters. If none qualify, takeIf yields
        // null and the whole control is hidden.
        providers.filter { safe(false) { it.canStart } }
            .takeIf { it.isNotEmpty() }?.let(::IdleView)
    }
}

/**
 * Hours appear only when nonzero. For example, 3725 gives 1:02:05, while 125 gives 2:05 with
 * unpadded minutes.
 */
private fun elapsedText(seconds: Long): String {
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    val secs = seconds % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, secs)
    else "%d:%02d".format(minutes, secs)
}

/** True when there is a recording control to show. */
fun recordingShown(): Boolean = readView() != null

/**
 * Polls the recording state every [TICK_MILLIS]; the handle's refresh re-reads it
 * on demand.
 */
@Composable
private fun rememberRecording(): RecordingHandle {
    // The first value is read synchronously, so the first frame already has the right view and
    // does not wait for a tick.
    var view by remember { mutableStateOf(readView()) }
    // Keyed on Unit, the loop starts once and runs until the composable leaves, which cancels the
    // coroutine.
    LaunchedEffect(Unit) {
        while (true) {
            delay(TICK_MILLIS)
            view = readView()
        }
    }
    // The setter is remembered, so the same lambda instance goes to the controls on every
    // recomposition.
    val refresh = remember { { view = readView() } }
    return RecordingHandle(view, refresh)
}

/**
 * Pause-bar recording tool: a start button while idle, or the live recording
 * strip with its controls while recording.
 */
@Composable
fun RecordingBarTool(screen: OneClientPauseScreen, glass: Boolean = true) {
    val recording = rememberRecording()
    // A null view renders nothing. recordingShown runs the same readView test, so callers can skip
    // the slot.
    val rec = recording.view ?: return
    when (rec) {
        is IdleView -> StartTool(screen, rec.starters, trigger = { press, choosing ->
            BarTile(
                label = if (choosing) null else "Start recording",
                selected = choosing,
                onClick = press,
                glass = glass,
            ) { hovered ->
                PauseGlyph(asset("video-recorder"), if (hovered || choosing) socialTextPrimary else mutedText, 20.dp)
            }
        })

        is LiveView -> BarTile(glass = glass) { _ ->
            Row(
                modifier = Modifier.padding(start = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The bar layout relies on RecordingTime to choose between the time and a status
                // word.
                RecordingDot(rec.paused)
                RecordingTime(rec, size = 14.sp)
                LiveControls(screen, rec, recording.refresh, size = BAR_CONTROL, icon = BAR_CONTROL_ICON)
            }
        }
    }
}

/**
 * Card-row recording tool: a start row while idle, or the live row
 * (dot, status, elapsed time, controls) while recording.
 */
@Composable
fun RecordingCardTool(screen: OneClientPauseScreen) {
    val recording = rememberRecording()
    val rec = recording.view ?: return
    when (rec) {
        is IdleView -> StartTool(screen, rec.starters, side = true, trigger =
            { press, _ ->
                CardRow(onClick = press) {
                    // The idle dot is drawn as not paused, so it pulses like a live recording.
                    Box(Modifier.size(CARD_GLYPH), contentAlignment = Alignment.Center) {
                        RecordingDot(false)
                    }
                    Label("Start recording", 13.sp, Modifier.weight(1f), color = socialTextPrimary)
                }
            })

        is LiveView -> CardRow { _ ->
            Box(Modifier.size(CARD_GLYPH), contentAlignment = Alignment.Center) { RecordingDot(rec.paused) }
            // Unlike the bar, the card always shows a status word, with the time after it only
            // when it is known.
            Label(if (rec.paused) "Paused" else "Rec", 13.sp, color = if (rec.paused) mutedText else socialTextPrimary, weight = FontWeight.Medium)
            rec.elapsedSeconds?.let {
                TabularLabel(elapsedText(it), size = 13.sp, color = if (rec.paused) mutedText else socialTextPrimary)
            }
            Spacer(Modifier.weight(1f))
            LiveControls(screen, rec, recording.refresh, size = CARD_CONTROL, icon = CARD_CONTROL_ICON)
        }
    }
}

/**
 * Starts recording. With a single provider the trigger starts it directly;
 * with several it opens an anchored menu to choose one.
 */
@Composable
private fun StartTool(
    screen: OneClientPauseScreen,
    starters: List<ReplayProvider>,
    side: Boolean = false,
    trigger: @Composable (onClick: () -> Unit, choosing: Boolean) -> Unit,
) {
    var choosing by remember { mutableStateOf(false) }
    // A failed start is swallowed and the screen is still closed.
    val onStart: (ReplayProvider) -> Unit = remember(screen) {
        { provider ->
            safe(Unit) { provider.start() }
            screen.closeIfCurrent()
        }
    }
    Box(contentAlignment = Alignment.TopStart) {
        // With one starter the click starts it at once. With more, the same click toggles the
        // chooser, and choosing is passed to the trigger so the tile can show its selected state.
        trigger(remember(starters, onStart) { { if (starters.size == 1) onStart(starters.first()) else { choosing = !choosing } } }, choosing)
        // The size check keeps the menu from opening when there is only one starter.
        if (choosing && starters.size > 1) {
            val close = remember { { choosing = false } }
            Popup(
                popupPositionProvider = rememberToolAnchor(side),
                onDismissRequest = close,
                properties = PopupProperties(focusable = true),
            ) {
                // Each menu action remembers its click keyed on its provider, so the lambdas stay
                // stable across recompositions.
                val actions = starters.map { provider ->
                    MenuAction(
                        label = "Record with ${provider.name}",
                        icon = asset("video-recorder"),
                        onClick = remember(onStart, provider) { { onStart(provider) } },
                    )
                }
                MenuList(actions, close)
            }
        }
    }
}

@Composable
private fun RecordingTime(live: LiveView, size: TextUnit) {
    val ink = if (live.paused) mutedText else socialTextPrimary
    // When the time is known, it is shown followed by "Paused" if paused. When it is unknown, a
    // single status word takes its place.
    live.elapsedSeconds?.let {
        TabularLabel(elapsedText(it), size, ink)
        if (live.paused) Label("Paused", size, color = mutedText)
    } ?: Label(if (live.paused) "Paused" else "Recording", size, color = ink, weight = FontWeight.Medium)
}

/**
 * Pause/resume, finish and discard controls. Discard has to be clicked twice
 * within [DISCARD_ARM_MILLIS].
 */
@Composable
private fun LiveControls(screen: OneClientPauseScreen, live: LiveView, refresh: () -> Unit, size: Dp, icon: Dp) {
    val provider = live.provider
    // Keying on the provider resets the armed state if the live provider changes.
    var armed by remember(provider) { mutableStateOf(false) }
    // This relaunches whenever armed changes. Arming starts a 3000 ms timer that disarms, and
    // disarming early cancels the pending delay.
    LaunchedEffect(armed) {
        if (armed) {
            delay(DISCARD_ARM_MILLIS)
            armed = false
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The toggle inverts the snapshot's paused flag. refresh then re-reads the state, so the
        // icon and tooltip flip without waiting up to 250 ms.
        if (live.canPause) ChipButton(
            icon = asset(if (live.paused) "play-circle" else "pause-circle"),
            tooltip = if (live.paused) "Resume recording" else "Pause recording",
            size = size,
            iconSize = icon,
            onClick = {
                safe(Unit) { provider.paused = !live.paused }
                refresh()
            },
        )
        // Finish is shown whether or not pause and discard are supported. Afterwards the screen
        // closes, as it does on start.
        ChipButton(
            icon = asset("check-circle"),
            tooltip = provider.finishLabel,
            size = size,
            iconSize = icon,
            onClick = {
                safe(Unit) { provider.finish() }
                screen.closeIfCurrent()
            },
        )
        if (live.canDiscard) ChipButton(
            icon = asset("trash-01"),
            tooltip = if (armed) "Click again to discard" else "Discard recording",
            size = size,
            iconSize = icon,
            danger = armed,
            onClick = {
                if (armed) {
                    // The control disarms before discarding, so even a throwing discard leaves it
                    // unarmed. refresh then moves the view to idle if the recording is gone.
                    armed = false
                    safe(Unit) { provider.discard() }
                    refresh()
                } else armed = true
            },
        )
    }
}

/**
 * Recording indicator: pulses over [PULSE_NANOS] while recording and stays
 * dimmed while paused.
 */
@Composable
private fun RecordingDot(paused: Boolean) {
    val frame by rememberFrame()
    val dot = socialDangerText
    Box(
        Modifier
            .size(8.dp)
            .graphicsLayer {
                // Paused gives a fixed alpha of 0.5. Otherwise the cosine swings alpha between 0.4
                // and 1.0 once per PULSE_NANOS of frame, with frame 0 giving 1.0 and frame
                // 800000000 giving 0.4. Reading frame inside graphicsLayer keeps the pulse in the
                // layer block.
                alpha = if (paused) 0.5f
                else (0.7f + 0.3f * cos(frame / PULSE_NANOS * 2.0 * Math.PI)).toFloat()
            }
            .background(dot, OneConfigTheme.current.circleShape),
    )
}

/**
 * Icon button with a hover tooltip. A [danger] button is tinted in the danger
 * colour.
 */
@Composable
private fun ChipButton(
    icon: String,
    tooltip: String,
    size: Dp,
    iconSize: Dp,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val (source, hovered) = rememberSocialHover()
    // Danger takes precedence over hover, so an armed discard stays red under the pointer.
    val ink = when {
        danger -> socialDangerText
        hovered -> socialTextPrimary
        else -> mutedText
    }
    // For example, a 32dp bar control gets radius 10dp, and a 24dp card control gets 6dp.
    val shape = ppShape(if (size > 24.dp) 10.dp else 6.dp)
    val base = rowFrame(Modifier.size(size), false, hovered || danger, shape)
    Box(
        base
            .background(if (danger) socialDangerText.copy(alpha = 0.12f) else Color.Transparent, shape)
            .hoverable(source)
            .quietClick(source, onClick),
        contentAlignment = Alignment.Center,
    ) {
        PauseGlyph(icon, ink, iconSize)
        // The tooltip exists only while hovered and sits centred above the button.
        if (hovered) TooltipPopup(tooltip, placement = TooltipPlacement.AboveCenter)
    }
}
