/*
 * Polls the game's frame rate and Spark's stats every 500 ms into an immutable PerfView snapshot,
 * and draws that snapshot on the pause screen as a compact bar tile or as a card row with a dial
 * gauge, plus a hover panel and a click menu. PerfTool owns the polled state and the menu flag.
 * readPerf builds each snapshot, and the bar, card, panel and menu functions only format its
 * fields. Text widths are measured ahead of time into ChipSlots and paired with grow-only width
 * modifiers, so changing digits do not make the tiles jitter. Menu actions call SparkCompat,
 * report through SocialNotices or SocialErrors, and then call refresh so the view is re-read at
 * once rather than on the next tick.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import net.fabricmc.loader.api.FabricLoader
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.gui.platformLabel
import org.melmevik.polyplus.compat.SparkCompat
import org.melmevik.polyplus.compat.SparkProfile
import org.melmevik.polyplus.compat.SparkStats
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import kotlin.math.max
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay
import org.melmevik.polyplus.client.gui.rememberSocialHover
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import org.melmevik.polyplus.client.gui.getMutedText
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.polyplus.client.gui.SocialNotices
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.utils.ClientPlatform
import androidx.compose.foundation.background
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import kotlin.math.cos
import kotlin.math.sin

/** Poll cadence (ms), 2 Hz. */
private const val PERF_TICK_MILLIS = 500L

/** Full pulse period (ns), 1.6 s. */
private const val PERF_PULSE_NANOS = 1.6e9

private const val TABULAR = "tnum" // tabular (monospaced) digits so values never reflow

/**
 * The bar and card sizes are shared by ChipText callers and by rememberChipSlots, which measures
 * its templates at these same sizes, so a size and its reserved width change together.
 */
private val CHIP_TEXT = 12.sp

private val BAR_TEXT = 14.sp

private val BAR_DETAIL = 11.sp

private val CARD_TEXT = 13.sp

private val CARD_DETAIL = 12.sp

/**
 * In the card row, the profiling dot is centred in a box of this size, where the FPS gauge would
 * otherwise sit.
 */
private val GAUGE_SIZE = 16.dp

private val GAUGE_STROKE = 2.dp

private const val GAUGE_FULL_FPS = 240f // a higher frame rate counts as a full gauge

private const val GAUGE_START = 135f // start at the lower left, the way a speedometer does

private const val GAUGE_SWEEP = 270f // three quarters of a circle, leaving a small gap at the bottom

private val DOT_SIZE = 8.dp

private val PANEL_WIDTH = 232.dp

/**
 * Everything a pause surface renders: FPS, the Spark stats, and the Spark profile state.
 */
private data class PerfView(
    val fps: Int,
    val frameMs: Double?, // ms per frame, null when fps<=0
    val stats: SparkStats?, // null when the Spark stats read fails
    val showServer: Boolean,
    val suppressed: Boolean,
    val profile: SparkProfile,
    val busy: Boolean,
    val sparkPresent: Boolean, // Spark available
)

/** Null when Spark is not installed or any read throws. */
private fun readPerf(): PerfView? = runCatching {
    /**
     * A null result makes PerfTool keep its previous view, or render nothing if no view has been
     * read yet.
     */
    if (!SparkCompat.installed) return@runCatching null
    val singleplayer = PauseWorldAccess.singleplayer
    /**
     * Suppressed means singleplayer with LAN closed; the panel then shows a paused notice instead
     * of server figures.
     */
    val suppressed = singleplayer && !SocialHosting.lanOpen
    // Each platform/Spark call is guarded on its own so one failing read keeps the rest.
    val fps = runCatching { Platform.compatibility().fps() }.getOrDefault(0).coerceAtLeast(0)
    /**
     * A rate of 120 fps gives 1000/120 = 8.33 ms. A rate of 0, which is also what a failed read
     * becomes, gives null, which frameText shows as "-- ms".
     */
    val frameMs = fps.takeIf { it > 0 }?.let { 1000.0 / it }
    /**
     * The flag is true only in singleplayer with LAN open, the one case where the local server is
     * both present and not suppressed.
     */
    val stats = runCatching { SparkCompat.stats(singleplayer && !suppressed) }.getOrNull()
    /**
     * This read is not wrapped on its own, so if it throws, the outer runCatching turns the whole
     * snapshot into null.
     */
    val profile = SparkCompat.profile
    val busy = runCatching { SparkCompat.busy() }.getOrDefault(false)
    val sparkPresent = runCatching { SparkCompat.available }.getOrDefault(false)
    /**
     * showServer is filled from the singleplayer flag, so server sections appear only in
     * singleplayer.
     */
    PerfView(fps, frameMs, stats, singleplayer, suppressed, profile, busy, sparkPresent)
}.getOrNull()

/** True while a Spark profile is running or uploading. */
private val PerfView.profiling: Boolean
    get() = profile is SparkProfile.Running || profile == SparkProfile.Uploading

/** Formats seconds as `m:ss`, e.g. `0:12` / `1:44`. */
private fun clock(seconds: Long): String = "%d:%02d".format(seconds / 60, seconds % 60)

/**
 * String.format uses the default locale, so the decimal separator can be a comma on some systems.
 */
private fun one(value: Double): String = "%.1f".format(value)

/** One decimal below 100 ms, a whole number from there on. */
private fun millis(value: Double): String = if (value < 100.0) one(value) else value.roundToInt().toString()

/**
 * Takes a fraction: 0.423 becomes "42%" and 1.0 becomes "100%".
 */
private fun percent(value: Double): String = "${(value * 100).roundToInt()}%"

/** The FPS reading with its unit. */
private fun fpsText(view: PerfView): String = "${view.fps} FPS"

/** The frame time with its unit, or a placeholder when there is none. */
private fun frameText(view: PerfView): String = view.frameMs?.let { "${millis(it)} ms" } ?: "-- ms"

/** Number of loaded mods, null when the loader can't be read. */
private fun modCount(): Int? = runCatching { FabricLoader.getInstance().allMods.size }.getOrNull()

/**
 * Plain-text performance summary, one figure per line. Each figure appears only when its
 * underlying stat is non-null; the server lines additionally require [PerfView.showServer].
 * Order is FPS, TPS, MSPT, CPU, platform, mods.
 */
private fun snapshot(view: PerfView): String {
    // For example, with 60 fps, showServer on and only tps10s = 19.96, the output is "FPS: 60
    // (16.7 ms per frame)", "TPS: 20.0 (10s)", "Minecraft: …", then the mod line.
    val lines = ArrayList<String>()
    // The FPS line is always present; the frame-time suffix is dropped when frameMs is null.
    lines.add("FPS: ${view.fps}" + (view.frameMs?.let { " (${millis(it)} ms per frame)" } ?: ""))
    val stats = view.stats
    val server = stats?.server
    // Server lines need both showServer and a non-null server block; either one missing drops TPS
    // and MSPT entirely.
    if (view.showServer && server != null) {
        val mspt = listOfNotNull(
            server.msptMean?.let { "${millis(it)} avg" },
            server.msptMax?.let { "${millis(it)} max" },
        )
        val tps = listOfNotNull(
            server.tps10s?.let { "${one(it)} (10s)" },
            server.tps1m?.let { "${one(it)} (1m)" },
        )
        // TPS is written before MSPT, even though the MSPT list is built first.
        if (tps.isNotEmpty()) lines.add("TPS: ${tps.joinToString(", ")}")
        if (mspt.isNotEmpty()) lines.add("MSPT: ${mspt.joinToString(", ")} (10s)")
    }
    // The CPU line appears if either reading exists; a missing half is simply left out of the
    // comma list.
    val cpu = listOfNotNull(
        stats?.cpuProcess?.let { "game ${percent(it)}" },
        stats?.cpuSystem?.let { "system ${percent(it)}" },
    )
    if (cpu.isNotEmpty()) lines.add("CPU: ${cpu.joinToString(", ")}")
    // The platform line is unconditional, so the snapshot never has fewer than two lines.
    lines.add("Minecraft: ${platformLabel()}")
    // The mod count line is skipped when the loader lookup throws.
    modCount()?.let { lines.add("Mods: $it") }
    return lines.joinToString("\n")
}

/** Text style with tabular digits. */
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

/** Measured text widths for the bar and card slots. */
private data class ChipSlots(
    val barLabel: Dp, // "### FPS" at bar size
    val barValue: Dp, // "##.# ms" at bar detail size
    val barCancel: Dp, // widest of "Profiling" / "Uploading" at bar size
    val cardKey: Dp, // "### FPS" at card size
    val cardValue: Dp, // "##.# ms" at card detail size
)

/**
 * The returned widths are minimum widths for text slots, so a number such as "7 FPS" still
 * occupies the space of the widest three-digit rendering.
 */
@Composable
private fun rememberChipSlots(): ChipSlots {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // The theme's font family is part of the remember key, so a theme font change re-measures
    // every slot.
    val family = OneConfigTheme.current.fontFamily
    // re-measured when the measurer, density or font family changes
    return remember(measurer, density, family) {
        // widest rendering of the template with every '#' replaced by the same digit
        fun widest(template: String, weight: FontWeight, size: TextUnit): Dp =
            ('0'..'9').maxOf { digit ->
                val result = measurer.measure(template.replace('#', digit), chipStyle(family, weight, size = size))
                // Each measurement is in pixels and is turned into dp with the current density
                // before taking the maximum.
                with(density) { result.size.width.toDp() }
            }
        // barCancel takes the wider of "Profiling" and "Uploading", so the bar keeps its width
        // when a profile moves from running to uploading.
        ChipSlots(
            barLabel = widest("### FPS", FontWeight.Medium, BAR_TEXT),
            barValue = widest("##.# ms", FontWeight.Normal, BAR_DETAIL),
            barCancel = maxOf(
                widest("Profiling", FontWeight.Medium, BAR_TEXT),
                widest("Uploading", FontWeight.Medium, BAR_TEXT),
            ),
            cardKey = widest("### FPS", FontWeight.Medium, CARD_TEXT),
            cardValue = widest("##.# ms", FontWeight.Normal, CARD_DETAIL),
        )
    }
}

// Remembers the widest width laid out so far: the content may grow wider than it was laid out, but never narrower.
@Composable
private fun Modifier.growOnlyWidth(): Modifier {
    // A plain int array is used instead of Compose state, so updating the stored width inside
    // layout causes no recomposition or extra layout pass.
    val widest = remember { intArrayOf(0) }
    return this.layout { measurable, constraints ->
        val placeable = measurable.measure(constraints.copy(minWidth = widest[0].coerceAtMost(constraints.maxWidth)))
        widest[0] = max(widest[0], placeable.width)
        // The reported width is the widest so far: content measured at 80 px and later at 72 px
        // still takes 80 px.
        layout(widest[0], placeable.height) { placeable.place(0, 0) }
    }
}

/**
 * This matches the first check in readPerf; without Spark installed, every snapshot is null
 * anyway.
 */
fun performanceShown(): Boolean = SparkCompat.installed

/**
 * The slots are measured here once per composition and shared with every recomposition of the
 * trigger.
 */
@Composable
fun PerformanceBarTool(screen: OneClientPauseScreen, glass: Boolean = true) {
    val slots = rememberChipSlots()
    PerfTool(screen) { view, press, menu ->
        PerformanceBar(view, slots, glass, press, menu)
    }
}

/**
 * The card variant passes true for PerfTool's side flag, which selects a side anchor from
 * rememberToolAnchor.
 */
@Composable
fun PerformanceCardTool(screen: OneClientPauseScreen) {
    val slots = rememberChipSlots()
    PerfTool(screen, true) { view, press, menu ->
        PerformanceCard(view, slots, press, menu)
    }
}

// Performance tool: polls the performance data every 500 ms, shows a preview popup
// on hover and a menu popup when the trigger is clicked.
@Composable
private fun PerfTool(screen: OneClientPauseScreen, side: Boolean = false, trigger: @Composable (PerfView, () -> Unit, Boolean) -> Unit) {
    // The first read happens synchronously during composition, so the tool can draw on its first
    // frame.
    var view by remember { mutableStateOf(readPerf()) }
    // Keyed on Unit, the loop starts once and is cancelled when PerfTool leaves the composition.
    LaunchedEffect(Unit) {
        // A failed read keeps the last good view instead of clearing it.
        while (true) { delay(500); readPerf()?.let { view = it } }
    }
    // The early return comes after the polling effect is launched, so a tool that starts with a
    // null view still appears once a later read succeeds.
    val current = view ?: return
    // refresh is remembered so menu actions built on later recompositions all write to the same
    // state.
    val refresh: () -> Unit = remember { { readPerf()?.let { view = it } } }
    val (interaction, hovered) = rememberSocialHover()
    var menu by remember { mutableStateOf(false) }
    val anchor = rememberToolAnchor(side)
    Box(Modifier.hoverable(interaction)) {
        // The toggle lambda is remembered, and the current menu flag is passed so the trigger can
        // draw its open state.
        trigger(current, remember { { menu = !menu } }, menu)
        // The hover preview is non-focusable and unclipped, so it never takes input from the
        // trigger and may extend past the window edge.
        if (hovered && !menu) {
            // hover preview, only while the menu is closed
            Popup(anchor, properties = PopupProperties(focusable = false, clippingEnabled = false)) { perfToolPopup(current) }
        }
        if (menu) {
            val close = remember { { menu = false } }
            // The menu popup is focusable; clicking outside it calls close, which resets the flag.
            Popup(anchor, onDismissRequest = close, properties = PopupProperties(focusable = true)) {
                perfToolMenu(screen, current, refresh, close)
            }
        }
    }
}

/**
 * compute picks tighter chip and bar padding when portable is true, for example 17 dp bar padding
 * instead of 30 dp.
 */
private class PerfLayout(val chipH: Dp, val chipPadX: Dp, val chipPadY: Dp, val barPadX: Dp) {
    companion object {
        fun compute(portable: Boolean): PerfLayout = if (portable) PerfLayout(
            chipH = 4.dp, chipPadX = 5.dp, chipPadY = 3.dp, barPadX = 17.dp,
        ) else PerfLayout(
            chipH = 5.dp, chipPadX = 6.dp, chipPadY = 5.dp, barPadX = 30.dp,
        )
    }
}

/**
 * Canvas size for Gauge; at 48 dp the arc stroke is 12% of this, about 5.8 dp.
 */
private val GAUGE_SIZE_4 = 48.dp

/**
 * The top line is primary and medium, the bottom line muted and smaller, and both use minimum
 * widths taken from ChipSlots.
 */
@Composable
private fun BarLines(
    top: String, bottom: String, topWidth: Dp, bottomWidth: Dp,
) {
    // Both lines share the wider of the two minimum widths
    val col = maxOf(topWidth, bottomWidth)
    Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
        ChipText(top, socialTextPrimary, FontWeight.Medium, Modifier.widthIn(min = col), size = BAR_TEXT)
        ChipText(bottom, mutedText, FontWeight.Normal, Modifier.widthIn(min = col), size = BAR_DETAIL)
    }
}

/**
 * Draws a grey track over the full 270° and then a tinted arc over it covering the FPS fraction.
 */
@Composable
private fun Gauge(fps: Int, tint: Color) {
    // 240 fps fills the gauge
    val fraction = (fps / 240f).coerceIn(0f, 1f)
    Canvas(Modifier.size(GAUGE_SIZE_4)) {
        val strip = size.width * 0.12f
        // The arc box is shrunk by one stroke width and offset by half a stroke, so the
        // round-capped stroke stays inside the canvas.
        val box = Size(size.width - strip, size.height - strip)
        val topLeft = Offset(strip / 2f, strip / 2f)
        drawArc(
            SocialText.track, startAngle = 135f, sweepAngle = 270f, useCenter = false,
            topLeft = topLeft, size = box, style = Stroke(width = strip, cap = StrokeCap.Round),
        )
        drawArc(
            tint, startAngle = 135f, sweepAngle = 270f * fraction, useCenter = false,
            topLeft = topLeft, size = box, style = Stroke(width = strip, cap = StrokeCap.Round),
        )
    }
}

/**
 * Single line, no soft wrap, clipped on overflow, so text that is too long is cut rather than
 * pushing the layout.
 */
@Composable
private fun ChipText(
    text: String,
    color: Color,
    weight: FontWeight,
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Start,
    size: TextUnit = CHIP_TEXT,
) {
    BasicText(
        text = text,
        style = chipStyle_4(OneConfigTheme.current.fontFamily, weight, color, size, align),
        modifier = modifier,
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1,
    )
}

@Immutable
private class Pix(val x0: Int, val y0: Int, val w: Int, val h: Int)

/**
 * The ChipText style sets letter spacing to 0 and uses the caller's colour, size and alignment.
 */
private fun chipStyle_4(
    family: FontFamily, weight: FontWeight, color: Color,
    size: TextUnit, align: TextAlign,
) = TextStyle(
    fontFamily = family, fontWeight = weight, fontSize = size, letterSpacing = 0.sp,
    color = color, textAlign = align,
)

/**
 * Fixed panel width, so rows whose values change length do not resize the popup.
 */
private val PANEL_WIDTH_5: Dp = 226.dp

/**
 * The spark performance metrics panel: a header, frame, server and CPU sections,
 * and a hint line about spark's tools.
 */
@Composable
private fun PerfPanel(view: PerfView) {
    Column(
        modifier = Modifier
            .width(PANEL_WIDTH_5)
            .popup()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("Performance", fontSize = 13.sp, weight = FontWeight.Medium, modifier = Modifier.weight(1f))
            Label("spark", fontSize = 11.sp, color = getMutedText())
        }

        PanelSection("Frame") {
            MetricRow("FPS", view.fps?.toInt()?.toString())
            MetricRow("Frame time", view.frameMs?.let { "%.1f ms".format(it) })
            MetricRow("Ping", view.pingMs?.let { "$it ms" })
        }

        // The server section is only shown in singleplayer.
        if (view.showServer) {
            PanelSection("Server") {
                MetricRow("TPS (1m)", view.stats?.tps?.let { "%.1f".format(it) })
                MetricRow("MSPT (1m)", view.stats?.mspt?.let { "%.1f ms".format(it) })
            }
        }

        val proc = view.stats?.cpuProcess
        val system = view.stats?.cpuSystem
        // The CPU section is left out when both CPU readings are null; if only one is missing, its
        // row is still built.
        if (proc != null || system != null) {
            PanelSection("CPU") {
                MetricRow("Process", proc?.let { "%.0f%%".format(it * 100) })
                MetricRow("System", system?.let { "%.0f%%".format(it * 100) })
            }
        }

        // A hairline separates the hint from the last section, just as PanelSection puts one above
        // each section.
        Hairline()
        // The hint changes while a profile runs or uploads, matching the menu, which then offers
        // stop instead of start.
        Label(
            if (view.profiling) "spark is profiling. Click for options." else "Click for spark tools",
            fontSize = 11.sp,
            color = getMutedText(),
        )
    }
}

/**
 * Each section starts with its own hairline, followed by a muted title and its rows spaced 4 dp
 * apart.
 */
@Composable
private fun PanelSection(title: String, rows: @Composable ColumnScope.() -> Unit) {
    Hairline()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Label(text = title, size = 11.sp, color = mutedText, weight = FontWeight.Medium)
        rows()
    }
}

@Composable
private fun PanelStat(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes all remaining width, which pushes the end-aligned value to the right
        // edge.
        Label(text = label, size = 12.sp, color = mutedText, modifier = Modifier.weight(1f))
        ChipText(
            text = value,
            color = socialTextPrimary,
            weight = FontWeight.Medium,
            align = TextAlign.End,
        )
    }
}

/**
 * Items are rebuilt from the view given at composition time, so enabled states and copied stats
 * reflect the latest poll.
 */
private fun menuItems(screen: OneClientPauseScreen, view: PerfView, refresh: () -> Unit): List<MenuAction> {
    val items = mutableListOf<MenuAction>()
    // While profiling, a single stop item replaces both start items, so only one profile runs at a
    // time from this menu.
    if (view.profiling) {
        // Stopping is disabled once the profile is uploading.
        items += MenuAction("Stop and upload now", asset("check-circle"), enabled = view.profile != SparkProfile.Uploading) {
            // refresh runs whether or not the stop succeeded, so the menu and tile reflect Spark's
            // actual state right away.
            if (!SparkCompat.stopProfile()) {
                SocialErrors.emit("spark couldn't stop the profiler.")
            }
            refresh()
        }
    } else {
        items += profileItem(screen, 30, "Profile 30 seconds", view, refresh)
        items += profileItem(screen, 120, "Profile 2 minutes", view, refresh)
    }
    // The health flag is read when the menu is built; both the label and the enabled state follow
    // it.
    val reporting = SparkCompat.healthRunning
    items += MenuAction(if (reporting) "Making health report" else "Health report", asset("globe-01"), enabled = view.sparkPresent && !reporting) {
        if (SparkCompat.healthReport()) {
            SocialNotices.emit("Making a health report")
        } else {
            SocialErrors.emit("spark couldn't make a health report.")
        }
    }
    // Copies the plain-text snapshot of the view the menu was built from, not a fresh read.
    items += MenuAction("Copy stats", asset("copy-01")) {
        SparkCompat.copy(snapshot(view))
        SocialNotices.emit("Stats copied")
    }
    // The URL is read once into a local value, so the item's lambda keeps a non-null link even if
    // Spark's field changes later.
    val lastProfile = SparkCompat.lastProfileUrl
    if (lastProfile != null) {
        val url = lastProfile
        items += MenuAction("Copy last profile link", asset("copy-01")) {
            SparkCompat.copy(url)
            SocialNotices.emit("Profile link copied")
        }
        items += MenuAction("Open last profile", asset("link-external-01")) {
            ClientPlatform.openUri(url)
        }
    }
    val lastHealth = SparkCompat.lastHealthUrl
    if (lastHealth != null) {
        val url = lastHealth
        items += MenuAction("Open last health report", asset("link-external-01")) {
            ClientPlatform.openUri(url)
        }
    }
    return items
}

/**
 * On success the pause screen is closed through closeIfCurrent; on failure an error is emitted.
 * Either way the view is refreshed.
 */
private fun profileItem(
    screen: OneClientPauseScreen,
    seconds: Int,
    label: String,
    view: PerfView,
    refresh: () -> Unit,
): MenuAction = MenuAction(label, asset("play-circle"), enabled = view.sparkPresent) {
    if (SparkCompat.startProfile(seconds)) {
        screen.closeIfCurrent()
    } else {
        SocialErrors.emit("spark couldn't start the profiler.")
    }
    refresh()
}

/** Diameter of the profiling dot. */
private val DOT_SIZE_7 = 10.dp

/** A small accent-coloured dot shown while a profile is running or uploading. */
@Composable
private fun ProfilingDot() {
    // The dot is a circle in the theme accent colour, with its alpha driven by the frame value
    // through profilingDotLayer.
    val frame = rememberFrame()
    // The frame is read inside the layer block, so frame ticks redraw the dot without recomposing it.
    Box(
        modifier = Modifier
            .size(DOT_SIZE_7)
            .graphicsLayer { profilingDotLayer(frame, this) }
            .background(OneConfigTheme.accent, OneConfigTheme.current.circleShape),
    )
}

/** Widest rendering of [template] with each digit `0`–`9` put in place of `#`. */
private fun rememberChipSlotsWidest(
    family: FontFamily,
    density: Density,
    measurer: TextMeasurer,
    template: String,
    weight: FontWeight,
    size: TextUnit,
): Dp {
    // Gives the same result as the local widest in rememberChipSlots, but takes the maximum in
    // pixels and converts to dp only once.
    val style = chipStyle(family, weight, size = size)
    var widestPx = 0
    for (d in '0'..'9') {
        val w = measurer.measure(text = template.replace('#', d), style = style).size.width
        if (widestPx < w) widestPx = w
    }
    return with(density) { widestPx.toDp() }
}

/**
 * These helpers read and write the MutableState holders; a read inside composition or a layer
 * block registers a dependency on that state.
 */
private fun perfToolView(viewDelegate: MutableState<PerfView>): PerfView = viewDelegate.value

private fun setPerfToolView(
    viewDelegate: MutableState<PerfView>,
    view: PerfView,
) {
    viewDelegate.value = view
}

private fun perfToolMenu(menuDelegate: MutableState<Boolean>): Boolean = menuDelegate.value

private fun setPerfToolMenu(
    menuDelegate: MutableState<Boolean>,
    menu: Boolean,
) {
    menuDelegate.value = menu
}

private fun profilingDotFrame(frame: State<Long>): Long = frame.value

/** Lets a chip's width grow but never shrink below its widest measurement so far. The width box is in px. */
@Composable
private fun Modifier.growOnlyWidth_7(): Modifier {
    val widestPx = remember { IntArray(1) }
    return this.layout { measurable, constraints ->
        val target =
            widestPx[0]
                .coerceAtMost(constraints.maxWidth)
                .coerceAtLeast(constraints.minWidth)
        val p = measurable.measure(constraints.copy(minWidth = target))
        widestPx[0] = maxOf(widestPx[0], p.width)
        layout(p.width, p.height) { p.place(0, 0) }
    }
}

/** The performance bar tile: profiling status while Spark runs or uploads, fps and frame text otherwise. */
@Composable
private fun PerformanceBarToolBody(
    barGlass: Boolean,
    slots: ChipSlots,
    perfView: PerfView,
    onPress: () -> Unit,
    menuMode: Boolean,
) {
    // The grow-only width keeps the tile from shrinking when it switches from profiling text back
    // to the FPS lines.
    BarTile(Modifier.growOnlyWidth(), menuMode = menuMode, onPress = onPress, glass = barGlass) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val profile = perfView.profile
            when (profile) {
                is SparkProfile.Running -> {
                    ProfilingDot()
                    // startedAt is in milliseconds; a start 104.5 s ago gives 104, shown as
                    // "1:44". The range clamp keeps the clock within 0 and the profile's length.
                    val elapsed = ((System.currentTimeMillis() - profile.startedAt) / 1000L).coerceIn(0L, profile.seconds)
                    BarLines("Profiling", clock(elapsed), slots.barCancel, slots.barValue)
                }
                SparkProfile.Uploading -> {
                    ProfilingDot()
                    BarLines("Uploading", "to spark", slots.barCancel, slots.barValue)
                }
                else -> BarLines(fpsText(perfView), frameText(perfView), slots.barLabel, slots.barValue)
            }
        }
    }
}

// Card row content: the Spark profiling state while a profile runs or uploads, otherwise the FPS gauge and readings.
@Composable
private fun PerformanceCardRow(
    view: PerfView,
    slots: ChipSlots,
    press: () -> Unit,
    menu: Boolean,
) {
    // CardRow's lit flag decides the gauge tint; the row is drawn as hovered while the menu is
    // open.
    CardRow(hovered = menu, press = press) { lit ->
        when (val p = view.profile) {
            is SparkProfile.Running -> {
                Box(Modifier.size(GAUGE_SIZE), contentAlignment = Alignment.Center) {
                    ProfilingDot()
                }
                ChipText("Profiling", socialTextPrimary, FontWeight.Medium, size = CARD_TEXT)
                Spacer(Modifier.weight(1f))
                // The elapsed time is computed the same way as in the bar, in whole seconds
                // clamped to the profile length.
                val elapsed = ((System.currentTimeMillis() - p.startedAt) / 1000L).coerceIn(0L, p.seconds)
                ChipText(clock(elapsed), mutedText, FontWeight.Normal, size = CARD_DETAIL)
            }
            SparkProfile.Uploading -> {
                Box(Modifier.size(GAUGE_SIZE), contentAlignment = Alignment.Center) {
                    ProfilingDot()
                }
                ChipText("Uploading profile", socialTextPrimary, FontWeight.Medium, size = CARD_TEXT)
            }
            else -> {
                Gauge(view.fps, tint = if (lit) socialTextPrimary else mutedText)
                // Minimum widths from ChipSlots keep the FPS text and the frame time from shifting
                // as the digits change.
                ChipText(fpsText(view), socialTextPrimary, FontWeight.Medium, modifier = Modifier.widthIn(min = slots.cardKey), size = CARD_TEXT)
                Spacer(Modifier.weight(1f))
                ChipText(frameText(view), mutedText, FontWeight.Normal, modifier = Modifier.widthIn(min = slots.cardValue), align = TextAlign.End, size = CARD_DETAIL)
            }
        }
    }
}

private val GAUGE_STROKE_9 = 3.dp

// ---- menu --------------------------------------------------------------------------------

@Composable
private fun perfToolMenu(screen: OneClientPauseScreen, view: PerfView, refresh: () -> Unit, close: () -> Unit) {
    // The close callback is passed through so the menu list can dismiss the popup.
    MenuList(menuItems(screen, view, refresh), close)
}

// ---- gauge -------------------------------------------------------------------------------

private const val GAUGE_START_ANGLE = 135f

/**
 * Draws a full 270° arc in one tint, plus a needle from the centre pointing at the given fraction
 * of the sweep, with a dot at the hub.
 */
private fun DrawScope.gaugeCanvas(tint: Color, fraction: Float) {
    val stroke = GAUGE_STROKE_9.toPx()
    // The inset equals one full stroke width: at 3 dp and density 2, the stroke is 6 px and the
    // arc box is 12 px smaller on each axis.
    val inset = stroke / 2f + stroke / 2f
    // The arc fills the canvas, inset so the round-capped stroke stays inside it.
    val arcSize = Size(size.width - inset * 2f, size.height - inset * 2f)
    drawArc(tint, GAUGE_START_ANGLE, GAUGE_SWEEP, false, topLeft = Offset(inset, inset), size = arcSize, style = Stroke(stroke, cap = StrokeCap.Round))

    // Needle: from the centre towards the given fraction of the arc's sweep.
    val angle = Math.toRadians((GAUGE_START_ANGLE + GAUGE_SWEEP * fraction).toDouble())
    // The needle stops one and a half stroke widths inside the arc's radius, so its tip never
    // touches the arc.
    val needleLen = arcSize.width / 2f - stroke * 1.5f
    val cx = center.x + (needleLen * cos(angle)).toFloat()
    val cy = center.y + (needleLen * sin(angle)).toFloat()
    val tip = Offset(cx, cy)
    drawLine(tint, center, tip, stroke, cap = StrokeCap.Round)
    // The hub circle's radius equals the stroke width, which covers the needle's round start cap.
    drawCircle(tint, stroke, center)
}

@Composable
private fun perfToolPanel(view: PerfView) {
    PerfPanel(view = view)
}

/**
 * Frame time shows "--" when there is none, while FPS always shows a number, 0 included.
 */
@Composable
private fun ColumnScope.perfPanelBasics(view: PerfView) {
    PanelStat("FPS", view.fps.toString())
    PanelStat("Frame time", view.frameMs?.let { "${millis(it)} ms" } ?: "--")
}

@Composable
private fun ColumnScope.perfPanelServer(view: PerfView) {
    val stats = view.stats
    val server = stats?.server
    // When suppressed, one muted notice replaces all four server rows.
    if (view.suppressed) {
        // No live server stats while the world is paused.
        Label("Paused while this menu is open", 12.sp, color = mutedText)
    } else {
        // Each missing server figure shows "--" on its own, so one absent reading does not hide
        // the others.
        PanelStat("TPS, 10s", server?.tps10s?.let(::one) ?: "--")
        PanelStat("TPS, 1m", server?.tps1m?.let(::one) ?: "--")
        PanelStat("MSPT average", server?.msptMean?.let { "${millis(it)} ms" } ?: "--")
        PanelStat("MSPT max", server?.msptMax?.let { "${millis(it)} ms" } ?: "--")
    }
}

@Composable
private fun ColumnScope.perfPanelCpu(cpuProcess: Double?, cpuSystem: Double?) {
    PanelStat("Game", cpuProcess?.let(::percent) ?: "--")
    PanelStat("System", cpuSystem?.let(::percent) ?: "--")
}

/**
 * Alpha is 0.7 ± 0.3, so it pulses between 0.4 and 1.0. The frame value is read as nanoseconds
 * with a 1.6 s period: 1.0 at 0 s and 0.4 at 0.8 s.
 */
private fun profilingDotAlpha(frame: State<Long>, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = (0.7f + 0.3f * cos(profilingDotFrame(frame) / 1.6e9 * 2.0 * Math.PI)).toFloat()
}
