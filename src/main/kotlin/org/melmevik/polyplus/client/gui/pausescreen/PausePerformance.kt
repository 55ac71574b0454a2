/*
 * Shows a spark-based performance readout in the pause menu: a compact row with an FPS gauge, FPS
 * and frame time, one side figure, and a pulsing dot while profiling. PerfTool reads a PerfView
 * through readPerf on first composition and again every PERF_TICK_MILLIS, and keeps the last good
 * view when a read fails. Everything else in the file formats or draws that view. Hovering the row
 * shows PerfPanel in a non-focusable popup, and clicking toggles a focusable menu of spark actions
 * built by menuItems. Profiler actions call SparkCompat, report the outcome through SocialNotices
 * or SocialErrors, and then call refresh.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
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

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

import kotlinx.coroutines.delay

import net.fabricmc.loader.api.FabricLoader

import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.platformLabel
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.SocialNotices
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.gui.widgets.WidgetScope
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.SparkCompat
import org.melmevik.polyplus.compat.SparkProfile

/**
 * Homemade spark readout over the pause menu.
 */

private const val PERF_TICK_MILLIS = 500L

// A slow pulse, not a blinking light.
private const val PERF_PULSE_NANOS = 1_600_000_000.0

// Tabular figures keep every digit the same width.
private const val TABULAR = "tnum"

private val CHIP_TEXT = 12.sp

internal val MAIN_TEXT = 14.sp

private val DETAIL_TEXT = 11.sp

internal val GAUGE_SIZE = 22.dp

/**
 * Serves as the ring's line width and as the base unit for the gauge's inset, needle length and
 * hub.
 */
private val GAUGE_STROKE = 2.dp

// FPS at which the gauge reads full.
private const val GAUGE_FULL_FPS = 240f

/**
 * Compose canvas angles start at three o'clock and grow clockwise, with y pointing down, so 135
 * degrees starts the ring at the lower left.
 */
private const val GAUGE_START = 135f

/**
 * Sweeping 270 degrees clockwise from the start ends at 45 degrees, lower right, which leaves the
 * gap at the bottom.
 */
private const val GAUGE_SWEEP = 270f

private val DOT_SIZE = 8.dp

private val PANEL_WIDTH = 232.dp

/**
 * A missing spark install gives null, and so does any exception anywhere in the read; PerfTool
 * treats null as a reason to keep the view it already has. Each spark query is also wrapped on its
 * own, so one failing figure falls back to its own default instead of discarding the whole view.
 */
private fun readPerf(): PerfView? = runCatching {
    if (!SparkCompat.installed) {
        return@runCatching null
    }
    val singleplayer = PauseWorldAccess.singleplayer
    // Singleplayer with LAN open still ticks; otherwise the pause menu stops the world.
    val worldPaused = singleplayer && !SocialHosting.lanOpen
    // A failing or negative FPS read becomes 0, which later yields a null frame time instead of a
    // division by zero.
    val fps = runCatching { Platform.compatibility().fps() }.getOrDefault(0).coerceAtLeast(0)
    // The stats argument reduces to singleplayer with LAN open, so it is false in multiplayer and
    // in a paused world. Frame time at 60 FPS is 1000 / 60, about 16.67 ms.
    PerfView(
        fps = fps,
        frameMs = if (fps > 0) 1000.0 / fps else null,
        stats = runCatching { SparkCompat.stats(singleplayer && !worldPaused) }.getOrNull(),
        singleplayer = singleplayer,
        worldPaused = worldPaused,
        profile = SparkCompat.profile,
        busy = runCatching { SparkCompat.busy() }.getOrDefault(false),
        available = runCatching { SparkCompat.available }.getOrDefault(false),
    )
}.getOrNull()

/**
 * Splits whole seconds into minutes and zero-padded seconds, e.g. 125 gives "2:05".
 */
internal fun clock(seconds: Long): String = "%d:%02d".format(seconds / 60, seconds % 60)

private fun one(value: Double): String = "%.1f".format(value)

/**
 * Below 100 ms keeps one decimal, e.g. 16.666 gives "16.7"; from 100 up it rounds to a whole
 * number, e.g. 123.4 gives "123".
 */
private fun millis(value: Double): String = if (value < 100.0) one(value) else value.roundToInt().toString()

// spark reports CPU as a fraction.
private fun percent(value: Double): String = "${(value * 100).roundToInt()}%"

internal fun fpsText(view: PerfView): String = "${view.fps} FPS"

/**
 * A 0 FPS read leaves frameMs null, so the text shows dashes; 60 FPS gives "16.7 ms per frame".
 */
internal fun frameText(view: PerfView): String = view.frameMs?.let { "${millis(it)} ms per frame" } ?: "-- ms per frame"

/**
 * Plain-text stats for the clipboard.
 */
private fun snapshot(view: PerfView): String {
    val lines = ArrayList<String>()
    // The frame time is appended only when known, e.g. "FPS: 60 (16.7 ms per frame)" or plain
    // "FPS: 0".
    lines += "FPS: ${view.fps}" + (view.frameMs?.let { " (${millis(it)} ms per frame)" } ?: "")

    val server = view.stats?.server
    // Server lines need both the showServer flag and server data. A TPS or MSPT line whose figures
    // are all null is left out rather than printed empty.
    if (view.showServer && server != null) {
        listOfNotNull(server.tps10s?.let { "${one(it)} (10s)" }, server.tps1m?.let { "${one(it)} (1m)" })
            .takeIf { it.isNotEmpty() }
            ?.let { lines += "TPS: ${it.joinToString(", ")}" }
        listOfNotNull(server.msptMean?.let { "${millis(it)} avg" }, server.msptMax?.let { "${millis(it)} max" })
            .takeIf { it.isNotEmpty() }
            ?.let { lines += "MSPT: ${it.joinToString(", ")} (10s)" }
    }
    // The CPU line follows the same rule but needs no server data, so it can appear in multiplayer
    // too.
    listOfNotNull(view.stats?.cpuProcess?.let { "game ${percent(it)}" }, view.stats?.cpuSystem?.let { "system ${percent(it)}" })
        .takeIf { it.isNotEmpty() }
        ?.let { lines += "CPU: ${it.joinToString(", ")}" }

    // The platform line is always written, while the mod count line is dropped when the loader
    // can't be queried.
    lines += "Minecraft: ${platformLabel()}"
    modCount()?.let { lines += "Mods: $it" }
    return lines.joinToString("\n")
}

/**
 * Any failure gives null, so snapshot skips the Mods line instead of failing.
 */
private fun modCount(): Int? = runCatching { FabricLoader.getInstance().allMods.size }.getOrNull()

/**
 * Chip text uses tabular figures, so numbers that refresh twice a second keep their width; callers
 * like StatLines override the size.
 */
private fun chipStyle(
    family: FontFamily,
    weight: FontWeight,
    color: Color = Color.Unspecified,
    @Suppress("SameParameterValue") size: TextUnit = CHIP_TEXT,
    align: TextAlign = TextAlign.Start,
): TextStyle = TextStyle(color = color, fontSize = size, fontWeight = weight, fontFamily = family, fontFeatureSettings = TABULAR, textAlign = align)

/**
 * Whether the widget should exist at all.
 */
fun performanceShown(): Boolean = SparkCompat.installed

/**
 * The trigger ignores its third argument, the open-menu flag. A click anywhere on the row toggles
 * the menu, and the dot appears only while spark is profiling.
 */
@Composable
fun PerformanceWidget(scope: WidgetScope) = PerfTool(scope::closeHost) { view, toggle, _ ->
    Row(Modifier.fillMaxWidth().clickable(onClick = toggle), verticalAlignment = Alignment.CenterVertically) {
        Gauge(view.fps, OneConfigTheme.accent)
        StatLines(fpsText(view), frameText(view), Modifier.weight(1f))
        sideStat(view)?.let { (value, label) -> StatLines(value, label, align = TextAlign.End) }
        if (view.profiling) ProfilingDot()
    }
}

/**
 * The one figure for a collapsed slot: TPS when the server is shown, CPU otherwise.
 */
internal fun sideStat(view: PerfView): Pair<String, String>? {
    // The return inside let exits early, so TPS wins whenever it is shown and present. For
    // example, showServer false with cpuProcess 0.42 falls through to the CPU line and gives "42%"
    // to "CPU". Null leaves the slot empty.
    view.stats?.server?.tps10s?.takeIf { view.showServer }?.let { return one(it) to "TPS" }
    view.stats?.cpuProcess?.let { return percent(it) to "CPU" }
    return null
}

@Composable
private fun StatLines(top: String, bottom: String, modifier: Modifier = Modifier, align: TextAlign = TextAlign.Start) {
    // End alignment moves both lines to the right edge, matching the side figure placed after the
    // weighted main column.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = if (align == TextAlign.End) Alignment.End else Alignment.Start) {
        ChipText(top, socialTextPrimary, FontWeight.Medium, align = align, size = MAIN_TEXT)
        ChipText(bottom, OneConfigTheme.current.mutedText, FontWeight.Normal, align = align, size = DETAIL_TEXT)
    }
}

@Composable
private fun PerfTool(closeHost: () -> Unit, trigger: @Composable (PerfView, () -> Unit, Boolean) -> Unit) {
    // The first read runs synchronously during the first composition, so the widget can render
    // without waiting a tick.
    var view by remember { mutableStateOf(readPerf()) }
    // Keyed on Unit, the loop runs as long as this composable stays in the tree and is cancelled
    // with it. A null read skips the assignment, so a failed poll keeps the previous figures on
    // screen.
    LaunchedEffect(Unit) {
        while (true) {
            delay(PERF_TICK_MILLIS)
            val unconstrained = readPerf() ?: continue
            view = unconstrained
        }
    }
    // Returning here draws nothing until a read succeeds. The effect above is already started, so
    // polling continues and a later non-null view brings the widget in.
    val current = view ?: return
    // Menu actions call this right after changing spark state, so the next composition sees the
    // change without waiting for the next tick.
    val refresh = {
        val unconstrained = readPerf()
        if (unconstrained != null) view = unconstrained
    }
    val hoverState = rememberHoverState()
    val interaction = hoverState.interactionSource
    val hovered = hoverState.hovered
    var menuOpen by remember { mutableStateOf(false) }
    val anchor = rememberWidgetAnchor()
    Box(Modifier.fillMaxWidth().hoverable(interaction), contentAlignment = Alignment.TopStart) {
        trigger(current, { menuOpen = !menuOpen }, menuOpen)
        // The hover panel hides while the menu is open, so the two popups never stack on the same
        // anchor.
        if (hovered && !menuOpen) {
            // Not focusable, so the panel doesn't take focus from the pause screen; with clipping
            // disabled it may extend past the window edge.
            Popup(popupPositionProvider = anchor, properties = PopupProperties(focusable = false, clippingEnabled = false)) { PerfPanel(current) }
        }
        if (menuOpen) {
            val close = { menuOpen = false }
            // Focusable so it receives keys. Outside clicks, through onDismissRequest, and Escape,
            // through EscapeCloses, both clear menuOpen.
            Popup(popupPositionProvider = anchor, onDismissRequest = close, properties = PopupProperties(focusable = true)) {
                EscapeCloses(close)
                MenuList(menuItems(closeHost, current, refresh), close)
            }
        }
    }
}

/**
 * A partial ring with a needle pointing at the current FPS.
 */
@Composable
private fun Gauge(fps: Int, tint: Color) {
    // FPS is clamped, so anything from 240 up pins the needle at the ring's end; 120 FPS gives
    // 0.5.
    val fraction = (fps / GAUGE_FULL_FPS).coerceIn(0f, 1f)
    Canvas(Modifier.size(GAUGE_SIZE)) {
        val stroke = GAUGE_STROKE.toPx()
        // The first half-stroke keeps the stroke inside the canvas and the second adds an equal
        // margin, so the inset is one full stroke width.
        val inset = stroke / 2f + stroke / 2f
        val arc = Size(size.width - 2 * inset, size.height - 2 * inset)
        drawArc(tint, startAngle = GAUGE_START, sweepAngle = GAUGE_SWEEP, useCenter = false, topLeft = Offset(inset, inset), size = arc, style = Stroke(stroke, cap = StrokeCap.Round))
        // 120 FPS gives 135 + 270 * 0.5 = 270 degrees, which points straight up; 0 FPS points at
        // the ring's start.
        val angle = Math.toRadians((GAUGE_START + GAUGE_SWEEP * fraction).toDouble())
        // Shortening the needle by one and a half strokes keeps its tip clear of the ring.
        val reach = arc.width / 2f - stroke * 1.5f
        val tip = Offset(center.x + (reach * cos(angle)).toFloat(), center.y + (reach * sin(angle)).toFloat())
        drawLine(tint, center, tip, stroke, StrokeCap.Round)
        // A filled circle with a radius of one stroke covers the needle's root as a hub.
        drawCircle(tint, stroke, center)
    }
}

/**
 * The text stays on one line and is clipped without an ellipsis, so a long value is cut at the
 * edge.
 */
@Composable
private fun ChipText(text: String, color: Color, weight: FontWeight, modifier: Modifier = Modifier, align: TextAlign = TextAlign.Start, size: TextUnit = CHIP_TEXT) = BasicText(text, modifier, chipStyle(OneConfigTheme.current.fontFamily, weight, color, size, align), overflow = TextOverflow.Clip, softWrap = false, maxLines = 1)

@Composable
private fun PerfPanel(view: PerfView) {
    val modifier = Modifier.width(PANEL_WIDTH).popup()
    Column(modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Performance", modifier = Modifier.weight(1f), style = OneConfigTheme.current.typography.label, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            Text("spark", color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.caption, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        }
        PanelSection("Frame") {
            PanelStat("FPS", view.fps.toString())
            PanelStat("Frame time", view.frameMs?.let { "${millis(it)} ms" } ?: "--")
        }
        // The server section appears only in singleplayer; in multiplayer the panel offers no TPS
        // at all.
        if (view.singleplayer) {
            PanelSection("Server") {
                val server = view.stats?.server
                if (view.worldPaused) {
                    // The world is frozen, so there are no server figures to show.
                    Text("Paused while this menu is open", color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                } else {
                    // Each missing figure shows dashes on its own, so partial stats still fill the
                    // section.
                    PanelStat("TPS, 10s", server?.tps10s?.let { one(it) } ?: "--")
                    PanelStat("TPS, 1m", server?.tps1m?.let { one(it) } ?: "--")
                    PanelStat("MSPT average", server?.msptMean?.let { "${millis(it)} ms" } ?: "--")
                    PanelStat("MSPT max", server?.msptMax?.let { "${millis(it)} ms" } ?: "--")
                }
            }
        }
        val cpuProcess = view.stats?.cpuProcess
        val cpuSystem = view.stats?.cpuSystem
        // The section is skipped only when both figures are missing; a single missing figure
        // prints dashes.
        if (cpuProcess != null || cpuSystem != null) {
            PanelSection("CPU") {
                PanelStat("Game", cpuProcess?.let { percent(it) } ?: "--")
                PanelStat("System", cpuSystem?.let { percent(it) } ?: "--")
            }
        }
        Divider()
        Text(if (view.profiling) "spark is profiling. Click for options." else "Click for spark tools", color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.caption, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
    }
}

@Composable
private fun PanelSection(title: String, rows: @Composable ColumnScope.() -> Unit) {
    // Each section draws its own divider above it, so sections stay separated whichever ones are
    // skipped.
    Divider()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Text(title, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.caption.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        rows()
    }
}

@Composable
private fun PanelStat(label: String, value: String) {
    // The label's weight takes the remaining width, which pushes the value to the row's right
    // edge.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        ChipText(value, socialTextPrimary, FontWeight.Medium, align = TextAlign.End)
    }
}

/**
 * The item is disabled unless spark reports itself available. On success the host is closed, and
 * on failure an error is emitted. Either way refresh re-reads, so the menu and the dot follow the
 * new state.
 */
private fun profileItem(closeHost: () -> Unit, seconds: Int, label: String, view: PerfView, refresh: () -> Unit): MenuAction = MenuAction(label, asset("play-circle"), enabled = view.available) {
    // startProfile returns false when spark could not start, so report it.
    if (SparkCompat.startProfile(seconds)) closeHost() else SocialErrors.emit("spark couldn't start the profiler.")
    refresh()
}

/**
 * Only one profile group is offered: a stop item while profiling, otherwise start items for 30 and
 * 120 seconds.
 */
private fun menuItems(closeHost: () -> Unit, view: PerfView, refresh: () -> Unit): List<MenuAction> = buildList {
    if (view.profiling) {
        // Disabled while the profile is uploading, so a second stop can't be sent during the
        // upload.
        add(MenuAction("Stop and upload now", asset("check-circle"), enabled = view.profile != SparkProfile.Uploading) {
            if (!SparkCompat.stopProfile()) SocialErrors.emit("spark couldn't stop the profiler.")
            refresh()
        })
    } else {
        add(profileItem(closeHost, 30, "Profile 30 seconds", view, refresh))
        add(profileItem(closeHost, 120, "Profile 2 minutes", view, refresh))
    }
    // Read once when the menu is built. While a report runs, the item is relabelled and disabled.
    val health = SparkCompat.healthRunning
    add(MenuAction(if (health) "Making health report" else "Health report", asset("globe-01"), enabled = view.available && !health) {
        if (SparkCompat.healthReport()) SocialNotices.emit("Making a health report") else SocialErrors.emit("spark couldn't make a health report.")
    })
    add(
        MenuAction("Copy stats", asset("copy-01")) {
            // Copies the view captured when the menu was built, not a fresh read.
            SparkCompat.copy(snapshot(view))
            SocialNotices.emit("Stats copied")
        },
    )
    // The link items appear only when spark holds a previous profile URL.
    SparkCompat.lastProfileUrl?.let { url ->
        add(MenuAction("Copy last profile link", asset("copy-01")) {
            SparkCompat.copy(url)
            SocialNotices.emit("Profile link copied")
        })
        add(MenuAction("Open last profile", asset("link-external-01")) { ClientPlatform.openUri(url) })
    }
    SparkCompat.lastHealthUrl?.let { url ->
        add(MenuAction("Open last health report", asset("link-external-01")) { ClientPlatform.openUri(url) })
    }
}

@Composable
internal fun ProfilingDot() {
    val frame by rememberFrame()
    val reduced = Motion.reduced
    Box(
        Modifier.size(DOT_SIZE).graphicsLayer {
            // Alpha swings between 0.4 and 1.0, one cycle each time frame advances by
            // PERF_PULSE_NANOS. With reduced motion the dot stays fully opaque.
            alpha = if (reduced) 1f else (0.7f + 0.3f * cos(frame / PERF_PULSE_NANOS * 2 * Math.PI)).toFloat()
        }.background(OneConfigTheme.accent, OneConfigTheme.current.circleShape),
    )
}
