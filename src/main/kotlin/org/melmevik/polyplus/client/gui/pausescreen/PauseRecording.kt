/*
 * Builds the pause-screen recording tile from the replay providers. readView takes a one-off
 * snapshot of the providers and returns one of three results: null, an idle view listing the
 * providers that can start, or a live view of the current recording. rememberRecording takes that
 * snapshot again every 250 ms and also hands out a refresh callback, and RecordingWidget picks a
 * face for each of the three cases. StartTool and LiveControls call the provider's start,
 * setPaused, finish and discard methods and swallow anything those calls throw. After each call
 * they either refresh the snapshot or close the host panel.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.IconButtonDefaults
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.widgets.WidgetScope
import org.melmevik.polyplus.client.gui.widgets.WidgetSize
import org.melmevik.polyplus.compat.replay.ReplayProvider
import org.melmevik.polyplus.compat.replay.ReplayProviders
import kotlin.math.PI
import kotlin.math.cos

/**
 * Poll interval for rememberRecording, so a state change made outside this widget shows up after
 * at most this delay.
 */
private const val TICK_MILLIS = 250L
/**
 * How long the discard chip stays armed after its first click before LiveControls resets it.
 */
private const val DISCARD_ARM_MILLIS = 3_000L
/**
 * One pulse period of 1.6 s, written in nanoseconds. RecordingDot divides frame by this, so each
 * period covers one full cosine cycle.
 */
private const val PULSE_NANOS = 1_600_000_000.0

/**
 * Container size for the live control chips. At 32 dp it is above ChipButton's 24 dp threshold, so
 * the chips get ControlSize.Regular.
 */
private val LIVE_CONTROL = 32.dp
private val BLOCK_ICON = 44.dp
private val BLOCK_ICON_RADIUS = 12.dp
private val BLOCK_GLYPH = 20.dp
private val BLOCK_GAP = 12.dp
/** Height of the accent `Start` pill. */
private val START_PILL = 28.dp
private val TIME_TEXT = 18.sp
/**
 * Alpha of the tinted square drawn behind each block icon, in both the neutral and the danger
 * colour.
 */
private const val ICON_WASH = 0.08f

/** Returns [fallback] when [block] throws, so one failing provider call degrades
 *  instead of breaking the widget. */
private inline fun <T> safe(fallback: T, block: () -> T): T = try {
    block()
} catch (_: Throwable) {
    fallback
}

/**
 * One-time snapshot. A live recording wins over the idle starters; `null` hides the
 * widget (no providers, inside a replay, nothing can start, or any failure).
 */
private fun readView(): RecordingView? {
    // runCatching is inline, so the return null below leaves readView itself. Any throw not
    // wrapped by safe, such as from ReplayProviders, becomes null through getOrNull.
    return runCatching<RecordingView?> {
        val available = ReplayProviders.available
        if (available.isEmpty() || ReplayProviders.inReplay) return null
        val provider = ReplayProviders.recordingProvider
        // state is null when there is no recording provider or when reading recording throws. In
        // either case the code takes the idle branch even if a provider exists.
        val state = provider?.let { safe(null) { it.recording } }
        if (provider != null && state != null) {
            LiveView(
                provider = provider,
                paused = state.paused,
                // Truncate to whole seconds.
                elapsedSeconds = state.elapsedMillis?.div(1_000L),
                canPause = safe(false) { provider.canPause },
                canDiscard = safe(false) { provider.canDiscard },
            )
        } else {
            // A provider whose canStart throws counts as unable to start. IdleView is only built
            // with at least one starter.
            val starters = available.filter { safe(false) { it.canStart } }
            if (starters.isEmpty()) null else IdleView(starters)
        }
    }.getOrNull()
}

/** Bare elapsed text: `m:ss`, hours widened to `h:mm:ss` only when needed. */
private fun elapsedText(seconds: Long): String {
    // Worked examples: 3725 s gives h=1, m=2, s=5 and the text "1:02:05", while 125 s gives
    // "2:05". Minutes below one hour are not zero-padded.
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** Whether the recording widget currently renders anything. */
fun recordingShown(): Boolean = readView() != null

/**
 * Snapshot view plus a 250 ms poll; the loop runs in the widget's composition and
 * stops when it leaves.
 */
@Composable
private fun rememberRecording(): RecordingHandle {
    // The first snapshot is read during the first composition, so the correct face shows before
    // the first poll tick. remember keeps this state across recompositions.
    val version = remember { mutableStateOf(readView()) }
    // The Unit key starts the loop once for this composition. It is cancelled when the widget
    // leaves, which ends the while(true).
    LaunchedEffect(Unit) {
        while (true) {
            delay(TICK_MILLIS)
            version.value = readView()
        }
    }
    // The refresh lambda is remembered so it keeps the same identity. LiveControls uses it as a
    // remember key, so a new identity would rebuild those callbacks.
    return RecordingHandle(version.value, remember { { version.value = readView() } })
}

/**
 * Recorder block tile. Idle: starts the only provider, or opens a provider menu when
 * several can start. Live: recording dot, elapsed time, provider name and controls.
 * Nothing to show: a placeholder face.
 */
@Composable
fun RecordingWidget(scope: WidgetScope) {
    val recording = rememberRecording()
    when (val view = recording.view) {
        null -> WidgetFace(height = WidgetSize.BLOCK.height) { _ ->
            // Placeholder: a dim recorder slot.
            Box(
                Modifier.size(BLOCK_ICON).background(
                    socialTextPrimary.copy(alpha = ICON_WASH),
                    OneConfigTheme.shape(BLOCK_ICON_RADIUS),
                ),
                contentAlignment = Alignment.Center,
            ) {
                PauseGlyph(
                    asset("video-recorder"),
                    OneConfigTheme.current.mutedText.copy(alpha = 0.5f),
                    BLOCK_GLYPH,
                )
            }
        }
        is IdleView -> {
            // Remembering the bound reference per scope gives StartTool a stable closeHost, so its
            // start lambda, keyed on closeHost, is not rebuilt on every recomposition.
            val onClose = remember(scope) { scope::closeHost }
            StartTool(onClose, view.starters) { press, choosing ->
                WidgetFace(
                    height = WidgetSize.BLOCK.height,
                    label = "Start recording",
                    active = choosing,
                    onClick = press,
                ) { lit ->
                    // The trailing pill advertises the start action.
                    val single = view.starters.singleOrNull()
                    BlockLayout(
                        asset("video-recorder"),
                        lit,
                        "Record",
                        single?.let { "Save a replay with ${it.name}" }
                            ?: "Pick what records this session",
                        trailing = { StartPill() },
                    )
                }
            }
        }
        is LiveView -> {
            WidgetFace(height = WidgetSize.BLOCK.height) { _ ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = WIDGET_INSET),
                    horizontalArrangement = Arrangement.spacedBy(BLOCK_GAP),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Red recording dot: it pulses while recording and dims when paused.
                    Box(
                        Modifier.size(BLOCK_ICON).background(
                            socialDangerText.copy(alpha = ICON_WASH),
                            OneConfigTheme.shape(BLOCK_ICON_RADIUS),
                        ),
                        contentAlignment = Alignment.Center,
                    ) {
                        RecordingDot(view.paused)
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        RecordingTime(view)
                        Text(
                            view.provider.name,
                            color = OneConfigTheme.current.mutedText,
                            style = OneConfigTheme.current.typography.caption,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                    }
                    // Passing refresh lets pause and discard re-read the state at once instead of
                    // waiting up to one poll interval.
                    LiveControls(
                        closeHost = remember(scope) { scope::closeHost },
                        live = view,
                        refresh = recording.refresh,
                        size = LIVE_CONTROL,
                    )
                }
            }
        }
    }
}

/** Square icon container + two text rows; [trailing] paints an optional right column
 *  after the expanding text. */
@Composable
internal fun BlockLayout(
    icon: String,
    lit: Boolean,
    title: String,
    detail: String,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The muted colour serves both the unlit glyph and the detail row.
    val muted = OneConfigTheme.current.mutedText
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = WIDGET_INSET),
        horizontalArrangement = Arrangement.spacedBy(BLOCK_GAP),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(BLOCK_ICON).background(
                socialTextPrimary.copy(alpha = ICON_WASH),
                OneConfigTheme.shape(BLOCK_ICON_RADIUS),
            ),
            contentAlignment = Alignment.Center,
        ) {
            PauseGlyph(
                icon,
                if (lit) socialTextPrimary else muted,
                BLOCK_GLYPH,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                title,
                style = OneConfigTheme.current.typography.label.copy(
                    fontWeight = FontWeight.Medium,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            Text(
                detail,
                color = muted,
                style = OneConfigTheme.current.typography.small,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The weighted text column takes the remaining width, so trailing content sits flush at
        // the right edge. When trailing is null nothing is added.
        trailing?.invoke()
    }
}

/**
 * `Start` capsule for the block tool rows: accent pill, accent-contrast label.
 */
@Composable
internal fun StartPill() {
    // The pill has a fixed height, and its width wraps the label plus 12 dp of padding on each
    // side.
    Box(
        modifier = Modifier
            .height(START_PILL)
            .background(
                OneConfigTheme.accent,
                OneConfigTheme.current.shapes.pill,
            )
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "Start",
            color = OneConfigTheme.current.accentTextColor,
            style = OneConfigTheme.current.typography.small.copy(
                fontWeight = FontWeight.Medium,
            ),
            maxLines = 1,
            softWrap = false,
        )
    }
}

/**
 * Start trigger. One provider records on click; several open a provider menu
 * anchored to the widget.
 */
@Composable
private fun StartTool(
    closeHost: () -> Unit,
    starters: List<ReplayProvider>,
    trigger: @Composable (() -> Unit, Boolean) -> Unit,
) {
    // choosing tracks whether the provider menu is open. It is also passed to the trigger, which
    // shows the face as active.
    var choosing by remember { mutableStateOf(false) }
    // The host closes whether or not start throws, so a failed start still dismisses the panel.
    val start: (ReplayProvider) -> Unit = remember(closeHost) {
        { provider: ReplayProvider ->
            try {
                provider.start()
            } catch (_: Throwable) {
                // Ignored; the panel still closes.
            }
            closeHost()
        }
    }
    Box(modifier = Modifier.fillMaxWidth()) {
        // With exactly one starter a press starts it directly. With several, a press toggles the
        // menu open or closed.
        val press = remember(starters, start) {
            {
                if (starters.size == 1) {
                    start(starters.first())
                } else {
                    choosing = !choosing
                }
            }
        }
        trigger(press, choosing)
        // The size check also keeps the popup hidden if the starters drop to one while choosing is
        // still true.
        if (choosing && starters.size > 1) {
            // close only clears choosing. It is shared by outside dismissal, Escape and the menu's
            // own dismiss.
            val close = remember { { choosing = false } }
            Popup(
                rememberWidgetAnchor(),
                onDismissRequest = close,
                properties = PopupProperties(focusable = true),
            ) {
                EscapeCloses(close)
                MenuList(
                    starters.map { provider ->
                        MenuAction(
                            text = "Record with ${provider.name}",
                            iconResource = asset("video-recorder"),
                            onClick = remember(start, provider) { { start(provider) } },
                        )
                    },
                    onDismiss = close,
                )
            }
        }
    }
}

/**
 * Elapsed time (muted while paused) beside the bare `Recording`/`Paused` label.
 */
@Composable
private fun RecordingTime(live: LiveView) {
    // The clock is muted while paused, but the status label next to it is always muted.
    val ink = if (live.paused) OneConfigTheme.current.mutedText else socialTextPrimary
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When the provider reports no elapsed time, only the Recording or Paused label is shown.
        live.elapsedSeconds?.let { seconds ->
            TabularLabel(elapsedText(seconds), TIME_TEXT, ink)
        }
        Text(
            text = if (live.paused) "Paused" else "Recording",
            color = OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/**
 * Live control chips: pause/resume (when supported), finish, and a two-click discard.
 * Finish uses the provider's own label.
 */
@Composable
private fun LiveControls(
    closeHost: () -> Unit,
    live: LiveView,
    refresh: () -> Unit,
    size: Dp,
) {
    val provider = live.provider
    // Keyed by the provider so a new session starts disarmed.
    var armed by remember(provider) { mutableStateOf(false) }
    // This restarts whenever armed changes. When armed is true it waits 3 s and then disarms. A
    // second click sets armed to false first, which cancels the pending wait.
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
        if (live.canPause) {
            ChipButton(
                icon = asset(if (live.paused) "play-circle" else "pause-circle"),
                tooltip = if (live.paused) "Resume recording" else "Pause recording",
                size = size,
                onClick = remember(provider, live, refresh) {
                    {
                        try {
                            provider.setPaused(!live.paused)
                        } catch (_: Throwable) {
                            // Best effort; the refresh below reconciles whatever happened.
                        }
                        refresh()
                    }
                },
            )
        }
        ChipButton(
            icon = asset("check-circle"),
            tooltip = provider.finishLabel,
            size = size,
            onClick = remember(provider, closeHost) {
                {
                    try {
                        provider.finish()
                    } catch (_: Throwable) {
                        // Ignored; the panel still closes.
                    }
                    closeHost()
                }
            },
        )
        // The finish chip above is always shown. The discard chip appears only when the snapshot's
        // canDiscard was true.
        if (live.canDiscard) {
            ChipButton(
                icon = asset("trash-01"),
                tooltip = if (armed) "Click again to discard" else "Discard recording",
                size = size,
                danger = armed,
                onClick = remember(provider, refresh) {
                    {
                        // The first click only arms the chip. A second click within 3 s disarms
                        // it, discards the recording and refreshes.
                        if (armed) {
                            armed = false
                            try {
                                provider.discard()
                            } catch (_: Throwable) {
                                // Ignored; the refresh below reconciles the view.
                            }
                            refresh()
                        } else {
                            armed = true
                        }
                    }
                },
            )
        }
    }
}

/**
 * 8 dp recording dot pulsing on a 1.6 s cycle (alpha 0.4 to 1). Paused holds it at
 * half alpha; reduced motion holds it lit.
 */
@Composable
private fun RecordingDot(paused: Boolean) {
    val frame by rememberFrame()
    val dot = socialDangerText
    val reducedMotion = Motion.reduced
    Box(
        Modifier
            .size(8.dp)
            .graphicsLayer {
                // Paused takes precedence over reduced motion. Otherwise cos ranges from -1 to 1,
                // giving an alpha from 0.4 to 1.0: 1.0 when frame is 0, and 0.4 half a period (0.8
                // s) later.
                alpha = when {
                    paused -> 0.5f
                    reducedMotion -> 1f
                    else -> (0.7f + 0.3f * cos(frame / PULSE_NANOS * 2.0 * PI)).toFloat()
                }
            }
            .background(dot, OneConfigTheme.current.circleShape),
    )
}

/** Icon-only chip with its tooltip above; [danger] colours the armed discard. */
@Composable
private fun ChipButton(
    icon: String,
    tooltip: String,
    size: Dp,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    // Sizes above 24 dp get the regular control and anything smaller the compact one, which also
    // sets the glyph size used below.
    val controlSize = if (size > 24.dp) ControlSize.Regular else ControlSize.Compact
    // selected follows danger, so the armed discard chip also shows as selected. The glyph takes
    // the tint that IconButton passes into the content lambda.
    IconButton(
        tooltip = tooltip,
        danger = danger,
        selected = danger,
        size = controlSize,
        onClick = onClick,
        tooltipPlacement = TooltipPlacement.AboveCenter,
        containerSize = size,
        tint = socialDangerText,
    ) { tint ->
        PauseGlyph(icon, tint, IconButtonDefaults.iconSize(controlSize))
    }
}
