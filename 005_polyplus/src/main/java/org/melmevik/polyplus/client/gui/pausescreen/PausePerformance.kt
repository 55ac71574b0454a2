/*
 * Reads frame-rate and spark figures every half second and shows them as a pause-screen chip, a
 * hover readout and a click menu of spark tools. readPerf builds one PerfView snapshot and turns
 * any failure into null. PerfTool keeps the latest snapshot in Compose state, refreshes it on a
 * loop and after menu actions, and hands the same view to the chip trigger, to PerfPanel on hover
 * or focus, and to menuItems when clicked. The shared formatters (one, millis, percent) keep the
 * panel, the side stat and the copied text in the same format. The hover readout never shows while
 * the menu is open.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay
import net.fabricmc.loader.api.FabricLoader
import org.melmevik.compose.host.controller.Controllers
import org.melmevik.design.ui.a11y.Motion
import org.melmevik.design.ui.components.Divider
import org.melmevik.design.ui.components.EscapeCloses
import org.melmevik.design.ui.components.MenuAction
import org.melmevik.design.ui.components.MenuList
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.rememberHoverState
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.client.gui.SocialNotices
import org.melmevik.polyplus.client.gui.platformLabel
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.gui.widgets.WidgetScope
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.SparkCompat
import org.melmevik.polyplus.compat.SparkProfile
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Delay between reads in PerfTool's loop; every tick runs a full readPerf, so a smaller value
 * queries spark and the platform more often.
 */
private const val PERF_TICK_MILLIS = 500L

// the dot pulses once every 1.6 seconds
private const val PERF_PULSE_NANOS = 1_600_000_000.0

// tabular figures keep the fps / tps digits from jostling as they tick
private const val TABULAR = "tnum"

/**
 * CHIP_TEXT is ChipText's default size, while StatLines uses MAIN_TEXT for its top line and
 * DETAIL_TEXT for its bottom line.
 */
private val CHIP_TEXT = 12.sp
internal val MAIN_TEXT = 14.sp
private val DETAIL_TEXT = 11.sp

internal val GAUGE_SIZE = 22.dp
private val GAUGE_STROKE = 2.dp
/**
 * Frame rates at or above this pin the pointer to the end of the arc; 120 fps gives fraction 0.5.
 */
private const val GAUGE_FULL_FPS = 240f
/**
 * Angles grow clockwise because screen y points down. The arc runs from 135 to 405 (45) degrees,
 * so the 90-degree gap is centred on straight down.
 */
private const val GAUGE_START = 135f // degrees, measured clockwise from 3 o'clock
private const val GAUGE_SWEEP = 270f // the gauge opens at the bottom
private val DOT_SIZE = 8.dp
private val PANEL_WIDTH = 232.dp

/**
 * Each optional figure has its own runCatching, so one failed read falls back to a default instead
 * of losing the whole view. The outer catch covers anything else, including Errors, and returns
 * null.
 */
@Suppress("TooGenericExceptionCaught") // must never crash the pause screen
private fun readPerf(): PerfView? = try {
    // nothing to read without spark
    when (SparkCompat.installed) {
        // A null here makes PerfTool keep its previous view, or draw nothing if no read has ever
        // succeeded.
        false -> null
        else -> {
            // The integrated server counts as paused whenever this is singleplayer without LAN
            // open.
            val singleplayer = PauseWorldAccess.singleplayer
            val worldPaused = singleplayer && !SocialHosting.lanOpen
            // A failed or negative reading becomes 0, and the next line turns that into a null
            // frame time instead of dividing by zero.
            val fps = runCatching { Platform.compatibility().fps() }.getOrDefault(0).coerceAtLeast(0)
            // For example, 125 fps gives 8.0 ms per frame.
            val frameMs = if (fps > 0) 1000.0 / fps else null
            // The flag passed to stats is true only in singleplayer with LAN open, because
            // worldPaused covers every other singleplayer case.
            PerfView(
                fps = fps,
                frameMs = frameMs,
                stats = runCatching { SparkCompat.stats(singleplayer && !worldPaused) }.getOrNull(),
                singleplayer = singleplayer,
                worldPaused = worldPaused,
                profile = SparkCompat.profile,
                busy = runCatching { SparkCompat.busy() }.getOrDefault(false),
                available = runCatching { SparkCompat.available }.getOrDefault(false),
            )
        }
    }
} catch (e: Throwable) {
    null
}

// whole minutes and leftover seconds
internal fun clock(seconds: Long): String = "%d:%02d".format(seconds / 60, seconds % 60)

/**
 * One decimal place, so 19.96 becomes "20.0".
 */
private fun one(value: Double): String = "%.1f".format(value)

// one decimal below 100 ms, whole numbers from there up
private fun millis(value: Double): String = if (value < 100.0) one(value) else value.roundToInt().toString()

/**
 * Takes a 0..1 fraction, so 0.456 becomes "46%".
 */
private fun percent(value: Double): String = "${(value * 100).roundToInt()}%"

internal fun fpsText(view: PerfView): String = "${view.fps} FPS"

/**
 * An unknown frame time shows as dashes instead of a number.
 */
internal fun frameText(view: PerfView): String = view.frameMs?.let { "${millis(it)} ms per frame" } ?: "-- ms per frame"

// how many mods are loaded, or null when the loader can't be asked
@Suppress("TooGenericExceptionCaught") // a loader edge case must not lose the rest of the snapshot
private fun modCount(): Int? = runCatching { FabricLoader.getInstance().allMods.size }.getOrNull()

// the whole setup in one paste: frame rate, both tick rates, the CPU split, what it's running on and the mod count
private fun snapshot(view: PerfView): String = buildList {
    // An empty suffix when the frame time is unknown, so the line reads just "FPS: 0".
    val frame = view.frameMs?.let { " (${millis(it)} ms per frame)" } ?: ""
    add("FPS: ${view.fps}$frame")
    // Server lines need both a server block in the stats and the view's showServer flag.
    view.stats?.server?.let { server ->
        if (view.showServer) {
            // Each rate line is added only when at least one of its values is known. For example,
            // tps10s 19.96 with no tps1m gives "TPS: 20.0 (10s)".
            listOfNotNull(
                server.tps10s?.let { "${one(it)} (10s)" },
                server.tps1m?.let { "${one(it)} (1m)" },
            ).takeIf { it.isNotEmpty() }?.let { add("TPS: ${it.joinToString(", ")}") }
            // Both MSPT values share the single "(10s)" tag at the end of the line.
            listOfNotNull(
                server.msptMean?.let { "${millis(it)} avg" },
                server.msptMax?.let { "${millis(it)} max" },
            ).takeIf { it.isNotEmpty() }?.let { add("MSPT: ${it.joinToString(", ")} (10s)") }
        }
    }
    // Same rule as the server lines: the CPU line is left out only when both shares are unknown.
    listOfNotNull(
        view.stats?.cpuProcess?.let { "game ${percent(it)}" },
        view.stats?.cpuSystem?.let { "system ${percent(it)}" },
    ).takeIf { it.isNotEmpty() }?.let { add("CPU: ${it.joinToString(", ")}") }
    add("Minecraft: ${platformLabel()}")
    // The mod line is dropped, not shown as zero, when the loader can't be asked.
    modCount()?.let { add("Mods: $it") }
}.joinToString("\n")

// text style for chip figures, with tabular digits
private fun chipStyle(
    family: FontFamily,
    weight: FontWeight,
    color: Color = Color.Unspecified,
    size: TextUnit = CHIP_TEXT,
    align: TextAlign = TextAlign.Start,
): TextStyle = TextStyle(
    color = color,
    fontSize = size,
    fontWeight = weight,
    fontFamily = family,
    fontFeatureSettings = TABULAR,
    textAlign = align,
)

/** Whether the performance widget shows at all: only with spark installed. */
fun performanceShown(): Boolean = SparkCompat.installed

/** The performance chip and its popup as a pause-screen widget. */
@Composable
fun PerformanceWidget(scope: WidgetScope) {
    // The chip is the trigger: it gets the current view, the toggle that opens or closes the menu,
    // and whether the menu is open.
    PerfTool(scope::closeHost) { view, toggle, open ->
        PerformanceChip(view, toggle, open)
    }
}

/**
 * The stat for a card's side column: server TPS when the server is shown, otherwise game CPU. Null when neither is
 * known.
 */
internal fun sideStat(view: PerfView): Pair<String, String>? {
    // Server TPS wins over CPU, but only while showServer holds. The return inside let leaves
    // sideStat at once, so 19.96 TPS yields ("20.0", "TPS").
    view.stats?.server?.tps10s?.takeIf { view.showServer }?.let { return one(it) to "TPS" }
    view.stats?.cpuProcess?.let { return percent(it) to "CPU" }
    return null
}

/**
 * Two stacked lines: a primary-coloured main figure over a smaller muted caption, which together
 * make one side-column stat.
 */
@Composable
private fun StatLines(
    top: String,
    bottom: String,
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Start,
) {
    // End alignment right-aligns the text and also pushes both lines to the column's end, so
    // narrower lines stay flush right.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = if (align == TextAlign.End) Alignment.End else Alignment.Start,
    ) {
        ChipText(top, socialTextPrimary, FontWeight.Medium, align = align, size = MAIN_TEXT)
        ChipText(bottom, PolyTheme.current.mutedText, FontWeight.Normal, align = align, size = DETAIL_TEXT)
    }
}

/**
 * The performance tool's controller: [trigger] draws the chip from the latest [PerfView], gets the menu toggle, and is
 * told whether the menu is open. It owns the read tick, the hover popup with the numbers, and the menu with the
 * profiler, the health report, and the copy items.
 */
@Composable
private fun PerfTool(
    closeHost: () -> Unit,
    trigger: @Composable (
        view: PerfView,
        toggle: () -> Unit,
        open: Boolean,
    ) -> Unit,
) {
    // The first read happens during composition, so the chip can draw on its first frame without
    // waiting a tick.
    var view by remember { mutableStateOf<PerfView?>(readPerf()) }
    // one read tick feeds the chip and the popup
    LaunchedEffect(Unit) {
        // The loop lives as long as PerfTool stays composed. LaunchedEffect cancels it on leave,
        // and the delay is where that cancellation takes effect.
        while (true) {
            delay(PERF_TICK_MILLIS)
            // A failed read keeps the previous view, so a passing error doesn't blank the chip.
            readPerf()?.let { view = it }
        }
    }

    // Until some read succeeds, the tool emits no UI at all.
    val current = view ?: return

    // a menu click both runs the action and pulls a fresh read, so the popup and chip never wait on the tick
    val refresh: () -> Unit = { readPerf()?.let { view = it } }

    val hover = rememberHoverState()
    // focus shows the readout too while a controller is active
    var open by remember { mutableStateOf(false) }
    // armed tracks whether focus is anywhere inside the Box, so controller users get the readout
    // by focusing the chip instead of hovering.
    var armed by remember { mutableStateOf(false) }

    val anchor = rememberWidgetAnchor()
    // Hover and focus are watched on the wrapping Box, so they count for anything the trigger
    // draws inside it.
    Box(modifier = Modifier.fillMaxWidth().hoverable(hover.interactionSource).onFocusChanged { armed = it.hasFocus }) {
        trigger(current, { open = !open }, open)
        // The readout shows on mouse hover, or on focus while a controller is active, and never
        // together with the open menu.
        if ((hover.hovered || (armed && Controllers.isActive())) && !open) {
            // A non-focusable popup leaves focus on the chip, and turning off clipping lets the
            // panel extend past the window edge.
            Popup(popupPositionProvider = anchor, properties = PopupProperties(focusable = false, clippingEnabled = false)) {
                PerfPanel(current)
            }
        }
        if (open) {
            // One dismiss serves an outside click, Escape and a menu pick, and all three just
            // close the menu.
            val dismiss = { open = false }
            Popup(
                popupPositionProvider = anchor,
                onDismissRequest = dismiss,
                properties = PopupProperties(focusable = true),
            ) {
                EscapeCloses(dismiss)
                // The items are rebuilt from the current view on each recomposition, so labels and
                // enabled states follow the latest read.
                MenuList(menuItems(closeHost, current, refresh), dismiss)
            }
        }
    }
}

/** A small dial: a [tint] arc with a pointer set by [fps] against [GAUGE_FULL_FPS]. */
@Composable
private fun Gauge(fps: Int, tint: Color) {
    // the pointer follows the frame rate, topping out at GAUGE_FULL_FPS
    val fraction = (fps / GAUGE_FULL_FPS).coerceIn(0f, 1f)
    Canvas(Modifier.size(GAUGE_SIZE)) {
        val widthPx = GAUGE_STROKE.toPx()
        // The inset equals one full stroke width, so the round caps stay inside the canvas. At 22
        // dp with a 2 dp stroke, the arc box is 18 dp.
        val pad = widthPx / 2f + widthPx / 2f
        val box = Size(size.width - pad * 2, size.height - pad * 2)
        drawArc(
            color = tint,
            startAngle = GAUGE_START,
            sweepAngle = GAUGE_SWEEP,
            useCenter = false,
            topLeft = Offset(pad, pad),
            size = box,
            style = Stroke(width = widthPx, cap = StrokeCap.Round),
        )
        // the pointer turns further around the arc as the frame rate climbs
        val angle = Math.toRadians((GAUGE_START + GAUGE_SWEEP * fraction).toDouble())
        // The pointer stops one and a half strokes short of the arc's radius. With an 18 dp box
        // that is 9 - 3 = 6 dp.
        val length = box.width / 2f - widthPx * 1.5f
        // Screen y grows downward, so the pointer moves clockwise like the arc. 0 fps points
        // down-left, 120 fps points straight up, and 240 fps points down-right.
        val tip = Offset(
            center.x + (length * cos(angle)).toFloat(),
            center.y + (length * sin(angle)).toFloat(),
        )
        drawLine(color = tint, start = center, end = tip, strokeWidth = widthPx, cap = StrokeCap.Round)
        // A hub the radius of one stroke width hides where the pointer meets the centre.
        drawCircle(color = tint, radius = widthPx, center = center)
    }
}

/** Single-line clipped text every row shares, so two lines can never wrap or push a column. */
@Composable
private fun ChipText(
    text: String,
    color: Color,
    weight: FontWeight,
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Start,
    size: TextUnit = CHIP_TEXT,
) {
    // Text that is too long is cut at the edge, with no ellipsis and no second line.
    BasicText(
        text = text,
        modifier = modifier,
        style = chipStyle(PolyTheme.current.fontFamily, weight, color, size, align),
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1,
    )
}

/**
 * The readout shown while the chip is hovered: frame rate and frame time, the integrated server's rates in
 * singleplayer (or a note while the world is paused), and the CPU split when spark reports it.
 */
@Composable
private fun PerfPanel(view: PerfView) {
    // A fixed panel width keeps the readout the same size as its figures change.
    Column(
        modifier = Modifier.width(PANEL_WIDTH).popup().padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Performance",
                modifier = Modifier.weight(1f),
                style = PolyTheme.current.typography.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            Text("spark", color = PolyTheme.current.mutedText, style = PolyTheme.current.typography.caption, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        }
        PanelSection("Frame") {
            PanelStat("FPS", view.fps.toString())
            PanelStat("Frame time", view.frameMs?.let { "${millis(it)} ms" } ?: "--")
        }
        // The Server section exists only in singleplayer. While the world is paused, a note
        // replaces the four rates.
        if (view.singleplayer) {
            PanelSection("Server") {
                val server = view.stats?.server
                if (view.worldPaused) {
                    Text(
                        "Paused while this menu is open",
                        color = PolyTheme.current.mutedText,
                        style = PolyTheme.current.typography.small,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                } else {
                    PanelStat("TPS, 10s", server?.tps10s?.let { one(it) } ?: "--")
                    PanelStat("TPS, 1m", server?.tps1m?.let { one(it) } ?: "--")
                    PanelStat("MSPT average", server?.msptMean?.let { "${millis(it)} ms" } ?: "--")
                    PanelStat("MSPT max", server?.msptMax?.let { "${millis(it)} ms" } ?: "--")
                }
            }
        }
        val cpuGame = view.stats?.cpuProcess
        val cpuSystem = view.stats?.cpuSystem
        // The section is skipped only when both shares are unknown. If one is known, the other
        // shows dashes.
        if (cpuGame != null || cpuSystem != null) {
            PanelSection("CPU") {
                PanelStat("Game", cpuGame?.let { percent(it) } ?: "--")
                PanelStat("System", cpuSystem?.let { percent(it) } ?: "--")
            }
        }
        Divider()
        // The footer hint changes while a profile is running, matching the stop item menuItems
        // offers then.
        Text(
            text = if (view.profiling) "spark is profiling. Click for options." else "Click for spark tools",
            color = PolyTheme.current.mutedText,
            style = PolyTheme.current.typography.caption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/** One titled group of chip rows under a divider, so the panel reads in sections rather than a flat list. */
@Composable
private fun PanelSection(title: String, rows: @Composable ColumnScope.() -> Unit) {
    // Every section starts with a divider, so the first one is also separated from the header row.
    Divider()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = PolyTheme.current.mutedText, style = PolyTheme.current.typography.caption.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        rows()
    }
}

@Composable
private fun PanelStat(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = PolyTheme.current.mutedText,
            style = PolyTheme.current.typography.small,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        ChipText(value, socialTextPrimary, FontWeight.Medium, align = TextAlign.End)
    }
}

// starts a timed profiler run and closes the host when it starts
private fun profileItem(closeHost: () -> Unit, seconds: Int, label: String, view: PerfView, refresh: () -> Unit) = MenuAction(
    label = label,
    icon = asset("play-circle"),
    enabled = view.available,
    action = {
        if (SparkCompat.startProfile(seconds)) closeHost() else SocialErrors.emit("spark couldn't start the profiler.")
        refresh()
    },
)

/**
 * What the menu offers. While profiling, a stop item replaces the start items, disabled once the upload is under way.
 * Link items follow the last uploaded profile and health report.
 */
private fun menuItems(closeHost: () -> Unit, view: PerfView, refresh: () -> Unit): List<MenuAction> = buildList {
    // While profiling, the stop item replaces both start items and stays disabled once the profile
    // reaches Uploading.
    if (view.profiling) {
        add(
            MenuAction(
                label = "Stop and upload now",
                icon = asset("check-circle"),
                enabled = view.profile != SparkProfile.Uploading,
                action = {
                    if (!SparkCompat.stopProfile()) SocialErrors.emit("spark couldn't stop the profiler.")
                    refresh()
                },
            ),
        )
    } else {
        // Both start items share profileItem and are disabled while spark reports itself
        // unavailable.
        add(profileItem(closeHost, 30, "Profile 30 seconds", view, refresh))
        add(profileItem(closeHost, 120, "Profile 2 minutes", view, refresh))
    }
    // Read once while the items are built, so the label and the enabled state agree for this menu.
    val checking = SparkCompat.healthRunning
    add(
        MenuAction(
            label = if (checking) "Making health report" else "Health report",
            icon = asset("globe-01"),
            enabled = view.available && !checking,
            action = {
                if (SparkCompat.healthReport()) SocialNotices.emit("Making a health report") else SocialErrors.emit("spark couldn't make a health report.")
            },
        ),
    )
    // Copying needs no spark readiness and is always enabled. The text comes from the view
    // captured when the menu was built, while the mod count is read at click time.
    add(
        MenuAction(
            label = "Copy stats",
            icon = asset("copy-01"),
            action = {
                SparkCompat.copy(snapshot(view))
                SocialNotices.emit("Stats copied")
            },
        ),
    )
    // The profile link items appear only after spark has recorded a profile URL.
    SparkCompat.lastProfileUrl?.let { url ->
        add(
            MenuAction(
                label = "Copy last profile link",
                icon = asset("copy-01"),
                action = {
                    SparkCompat.copy(url)
                    SocialNotices.emit("Profile link copied")
                },
            ),
        )
        add(
            MenuAction(
                label = "Open last profile",
                icon = asset("link-external-01"),
                action = { ClientPlatform.openUri(url) },
            ),
        )
    }
    // Same for the health report: no URL, no item.
    SparkCompat.lastHealthUrl?.let { url ->
        add(
            MenuAction(
                label = "Open last health report",
                icon = asset("link-external-01"),
                action = { ClientPlatform.openUri(url) },
            ),
        )
    }
}

/** A dot breathing between opaque and faint once per [PERF_PULSE_NANOS], for the chip while the profiler is recording. */
@Composable
internal fun ProfilingDot() {
    // frame is divided by PERF_PULSE_NANOS, so one full cosine cycle passes every 1.6 seconds of
    // it.
    val frame by rememberFrame()
    val reduced = Motion.reduced
    Box(
        Modifier
            .size(DOT_SIZE)
            .graphicsLayer {
                // hold opaque under motion a11y rather than blink at a rate someone asked us not to
                alpha = when {
                    // Otherwise the alpha swings between 0.4 and 1.0 around 0.7. It is 1.0 at
                    // frame 0 and 0.4 halfway through the period.
                    reduced -> 1f
                    else -> (0.7f + 0.3f * cos(frame / PERF_PULSE_NANOS * 2 * PI)).toFloat()
                }
            }
            .background(PolyTheme.accent, PolyTheme.current.circleShape),
    )
}
