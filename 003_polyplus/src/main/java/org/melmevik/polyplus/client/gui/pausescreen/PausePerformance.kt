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

/** Poll cadence (ms), 2 Hz. */
private const val PERF_TICK_MILLIS = 500L

/** Full pulse period (ns), 1.6 s. */
private const val PERF_PULSE_NANOS = 1.6e9

private const val TABULAR = "tnum" // tabular (monospaced) digits so values never reflow

private val CHIP_TEXT = 12.sp

private val BAR_TEXT = 14.sp

private val BAR_DETAIL = 11.sp

private val CARD_TEXT = 13.sp

private val CARD_DETAIL = 12.sp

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
     * This makes the whole read return null, so callers see "not installed" the same as a failed
     * read.
     */
    if (!SparkCompat.installed) return@runCatching null
    val singleplayer = PauseWorldAccess.singleplayer
    /**
     * Singleplayer without an open LAN world marks the view as suppressed, which also keeps server
     * stats from being requested below.
     */
    val suppressed = singleplayer && !SocialHosting.lanOpen
    // Each platform/Spark call is guarded on its own so one failing read keeps the rest.
    val fps = runCatching { Platform.compatibility().fps() }.getOrDefault(0).coerceAtLeast(0)
    /**
     * For example, 60 FPS gives 16.666 ms, shown as "16.7 ms". Zero FPS, including a failed read,
     * gives null instead of a division by zero.
     */
    val frameMs = fps.takeIf { it > 0 }?.let { 1000.0 / it }
    /**
     * The argument is true only in singleplayer with LAN open, since suppressed already covers
     * singleplayer without LAN.
     */
    val stats = runCatching { SparkCompat.stats(singleplayer && !suppressed) }.getOrNull()
    val profile = SparkCompat.profile
    val busy = runCatching { SparkCompat.busy() }.getOrDefault(false)
    val sparkPresent = runCatching { SparkCompat.available }.getOrDefault(false)
    PerfView(fps, frameMs, stats, singleplayer, suppressed, profile, busy, sparkPresent)
}.getOrNull()

/** Formats seconds as `m:ss`, e.g. `0:12` / `1:44`. */
private fun clock(seconds: Long): String = "%d:%02d".format(seconds / 60, seconds % 60)

/**
 * String.format uses the default locale, so the decimal separator may be a comma.
 */
private fun one(value: Double): String = "%.1f".format(value)

/** One decimal below 100 ms, a whole number from there on. */
private fun millis(value: Double): String = if (value < 100.0) one(value) else value.roundToInt().toString()

/**
 * Expects a fraction, not a percentage. For example, 0.237 becomes "24%".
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
    val lines = ArrayList<String>()
    // The FPS line is always present, even at 0 FPS, and its per-frame suffix is dropped when
    // frameMs is null.
    lines.add("FPS: ${view.fps}" + (view.frameMs?.let { " (${millis(it)} ms per frame)" } ?: ""))
    val stats = view.stats
    val server = stats?.server
    if (view.showServer && server != null) {
        val mspt = listOfNotNull(
            server.msptMean?.let { "${millis(it)} avg" },
            server.msptMax?.let { "${millis(it)} max" },
        )
        val tps = listOfNotNull(
            server.tps10s?.let { "${one(it)} (10s)" },
            server.tps1m?.let { "${one(it)} (1m)" },
        )
        // TPS is listed before MSPT even though MSPT is built first, which keeps the documented
        // line order.
        if (tps.isNotEmpty()) lines.add("TPS: ${tps.joinToString(", ")}")
        if (mspt.isNotEmpty()) lines.add("MSPT: ${mspt.joinToString(", ")} (10s)")
    }
    val cpu = listOfNotNull(
        stats?.cpuProcess?.let { "game ${percent(it)}" },
        stats?.cpuSystem?.let { "system ${percent(it)}" },
    )
    if (cpu.isNotEmpty()) lines.add("CPU: ${cpu.joinToString(", ")}")
    // The platform line is always added, unlike the stat lines.
    lines.add("Minecraft: ${platformLabel()}")
    // The mods line is left out when the loader read fails.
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
 * Must run inside composition, because it reads composition locals and uses remember.
 */
@Composable
private fun rememberChipSlots(): ChipSlots {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val family = OneConfigTheme.current.fontFamily
    // re-measured when the measurer, density or font family changes
    return remember(measurer, density, family) {
        // widest rendering of the template with every '#' replaced by the same digit
        fun widest(template: String, weight: FontWeight, size: TextUnit): Dp =
            ('0'..'9').maxOf { digit ->
                val result = measurer.measure(template.replace('#', digit), chipStyle(family, weight, size = size))
                // The measurer reports pixels, so the width goes through density to get Dp.
                with(density) { result.size.width.toDp() }
            }
        // Each slot is as wide as its widest digit rendering, so the text never changes width as
        // values tick. "### FPS" covers readings up to 999.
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
