/*
 * Draws a lobby performance row that re-reads spark every half second into an immutable SparkView
 * snapshot and shows one of four states: a finished profile to open, a running profile's clock, an
 * upload notice, or idle frame rate and frame time. A click either opens the finished profile or
 * toggles a dropdown whose items are built from the latest snapshot. Menu actions call
 * SparkCompat, report the outcome through SocialErrors or SocialNotices, then call a refresh
 * callback so the row updates before the next tick. The copied stats text is built from the same
 * snapshot.
 */
package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import net.fabricmc.loader.api.FabricLoader
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.api.ui.v1.components.DropdownMenu
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.SocialNotices
import org.melmevik.polyplus.client.gui.platformLabel
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyUserTheme
import org.melmevik.polyplus.client.gui.pausescreen.CardRow
import org.melmevik.polyplus.client.gui.pausescreen.PauseGlyph
import org.melmevik.polyplus.client.gui.pausescreen.TabularLabel
import org.melmevik.polyplus.client.gui.pausescreen.asset
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.SparkCompat
import org.melmevik.polyplus.compat.SparkLink
import org.melmevik.polyplus.compat.SparkProfile
import kotlin.math.roundToInt

/**
 * Horizontal padding applied on each side of a LegacyRow.
 */
private val ROW_INSET = 6.dp

/**
 * Used both as the glyph's box size and as the size passed to PauseGlyph.
 */
private val ROW_GLYPH = 16.dp

/** Pads a built-in row horizontally by the row inset, aligned to its start. */
@Composable
internal fun LegacyRow(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = ROW_INSET),
        contentAlignment = Alignment.CenterStart,
    ) { content() }
}

/** One read of spark, taken every tick and used by the row and the menu. */
private data class SparkView(
    val fps: Int,
    val profile: SparkProfile,
    val available: Boolean,
    val profiling: Boolean,
    val ready: SparkLink?,
)

/**
 * A failing fps read becomes 0, and a negative one is clamped to 0. The available and busy reads
 * are wrapped so an exception there yields false. profile and ready are read without that guard.
 */
private fun readSpark(): SparkView {
    val fps = runCatching { Platform.compatibility().fps() }.getOrDefault(0).coerceAtLeast(0)
    val profile = SparkCompat.profile
    return SparkView(
        fps = fps,
        profile = profile,
        available = runCatching { SparkCompat.available }.getOrDefault(false),
        profiling = runCatching { SparkCompat.busy() }.getOrDefault(false),
        ready = SparkCompat.ready,
    )
}

/** How often the row re-reads spark. */
private const val SPARK_TICK_MILLIS = 500L

/**
 * Splits whole seconds into minutes and zero-padded seconds, e.g. 125 gives "2:05". Minutes are
 * never folded into hours, so 3725 gives "62:05".
 */
private fun clock(seconds: Long): String = "%d:%02d".format(seconds / 60, seconds % 60)

/**
 * Values under 100 keep one decimal, e.g. 1000/60 gives "16.7". Larger values are rounded to a
 * whole number, e.g. 1000/7 ≈ 142.86 gives "143".
 */
private fun millis(value: Double): String =
    if (value < 100) "%.1f".format(value) else value.roundToInt().toString()

/**
 * Expects a fraction rather than a percentage, e.g. 0.256 becomes "26%".
 */
private fun percent(value: Double): String = "${(value * 100).roundToInt()}%"

/**
 * The gutter's built-in performance row: live frame numbers from spark and a menu of spark tools.
 * A tick re-reads spark so the frame counter and the profiler's clock move.
 */
@Composable
internal fun LobbyPerformance() {
    // The first read happens during the first composition, so the row has values before the first
    // tick.
    var view by remember { mutableStateOf(readSpark()) }
    // Keyed on Unit, so the loop starts once and is cancelled when the row leaves composition.
    // Each assignment replaces the whole snapshot and triggers recomposition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(SPARK_TICK_MILLIS)
            view = readSpark()
        }
    }
    var open by remember { mutableStateOf(false) }

    // A finished profile (while nothing is profiling) turns the row into an open call. Otherwise
    // the click toggles the menu.
    val ready = view.ready.takeIf { !view.profiling }
    // Keyed on ready so the lambda captures the current ready value. The writes to view and open
    // go through delegated state, so they need no key.
    val click = remember(ready) {
        {
            if (ready != null) {
                SparkCompat.openReady()
                // Re-reads at once instead of waiting up to SPARK_TICK_MILLIS for the loop.
                view = readSpark()
            } else {
                open = !open
            }
        }
    }

    // The menu anchors to this box.
    Box {
        CardRow(
            active = open,
            onClick = click,
            label = ready?.let { "Open ${it.label.lowercase()}" } ?: "spark tools",
        ) { lit ->
            val muted = OneConfigTheme.current.mutedText
            // A lit row draws the glyph in the primary text color; otherwise it stays muted.
            Box(Modifier.size(ROW_GLYPH), contentAlignment = Alignment.Center) {
                PauseGlyph(asset("loading-02"), if (lit) socialTextPrimary else muted, ROW_GLYPH)
            }
            // Copied into a local val because the delegated view property cannot be smart-cast;
            // this local lets the Running branch read startedAt and seconds.
            val profile = view.profile
            when {
                // A finished profile is an open call, so the row says so.
                ready != null -> {
                    TabularLabel(
                        "${ready.label} ready",
                        color = OneConfigTheme.accent,
                        size = 13.sp,
                    )
                    Spacer(Modifier.weight(1f))
                    TabularLabel(
                        "Click to open",
                        color = muted,
                        size = 12.sp,
                        weight = FontWeight.Normal,
                    )
                }
                // A running profile shows its elapsed time, clamped to the profile's length.
                profile is SparkProfile.Running -> {
                    TabularLabel(
                        "Profiling",
                        color = OneConfigTheme.accent,
                        size = 13.sp,
                    )
                    Spacer(Modifier.weight(1f))
                    // For a 30-second profile started 95 seconds ago, 95 is clamped to 30 and
                    // shows "0:30". A start time in the future clamps to 0 and shows "0:00".
                    val elapsed = ((System.currentTimeMillis() - profile.startedAt) / 1000L)
                        .coerceIn(0L, profile.seconds.toLong())
                    TabularLabel(
                        clock(elapsed),
                        color = muted,
                        size = 12.sp,
                        weight = FontWeight.Normal,
                    )
                }
                // Uploading shows only its label, with no trailing value.
                profile == SparkProfile.Uploading -> {
                    TabularLabel(
                        "Uploading profile",
                        color = OneConfigTheme.accent,
                        size = 13.sp,
                    )
                }
                // Idle: frame rate and frame time.
                else -> {
                    // At 60 FPS the right side reads "16.7 ms". At 0 it reads "-- ms", so 1000.0 /
                    // 0 never reaches the formatter.
                    TabularLabel("${view.fps} FPS", size = 13.sp)
                    Spacer(Modifier.weight(1f))
                    TabularLabel(
                        if (view.fps > 0) "${millis(1000.0 / view.fps)} ms" else "-- ms",
                        color = muted,
                        size = 12.sp,
                        weight = FontWeight.Normal,
                    )
                }
            }
        }
        // The items are rebuilt on every recomposition from the current view, so their enabled
        // flags follow the latest tick while the menu is open.
        if (open) {
            // Remembered without a key so the same callback instance is reused across
            // recompositions.
            val refresh = remember { { view = readSpark() } }
            val items = sparkItems(view, refresh)
            LobbyUserTheme {
                // Visibility is decided by whether this block is composed at all, so expanded
                // stays true and dismissing simply sets open to false.
                DropdownMenu(
                    expanded = true,
                    onDismissRequest = remember { { open = false } },
                    items = items,
                    placement = Placement.AboveStart,
                    gap = 10.dp,
                )
            }
        }
    }
}

/**
 * Starting is enabled only when spark was available at the last read. A failed start emits an
 * error, and refresh runs either way so the row picks up whatever state spark is now in.
 */
private fun profileItem(seconds: Int, label: String, view: SparkView, refresh: () -> Unit) = MenuAction(
    label,
    onClick = {
        if (!SparkCompat.startProfile(seconds)) {
            SocialErrors.emit("spark couldn't start the profiler.")
        }
        refresh()
    },
    icon = asset("play-circle"),
    enabled = view.available,
)

/** Builds the spark tools menu for the given read. */
private fun sparkItems(view: SparkView, refresh: () -> Unit): List<MenuAction> = buildList {
    // While profiling, the start items are replaced by a single stop item, which is disabled once
    // the profile is uploading.
    if (view.profiling) {
        add(
            MenuAction(
                "Stop and upload now",
                onClick = {
                    if (!SparkCompat.stopProfile()) SocialErrors.emit("spark couldn't stop the profiler.")
                    refresh()
                },
                icon = asset("check-circle"),
                enabled = view.profile != SparkProfile.Uploading,
            )
        )
    } else {
        // The seconds value is passed straight to SparkCompat.startProfile.
        add(profileItem(30, "Profile 30 seconds", view, refresh))
        add(profileItem(120, "Profile 2 minutes", view, refresh))
    }

    // Read when the menu is built, not stored in SparkView, so it is only as current as the
    // recomposition that built the items.
    val reporting = SparkCompat.healthRunning
    add(
        MenuAction(
            if (reporting) "Making health report" else "Health report",
            onClick = {
                if (SparkCompat.healthReport()) SocialNotices.emit("Making a health report")
                else SocialErrors.emit("spark couldn't make a health report.")
            },
            icon = asset("globe-01"),
            enabled = view.available && !reporting,
        )
    )

    // Always enabled. The text is built at click time, but from the view captured when the menu
    // items were built.
    add(
        MenuAction(
            "Copy stats",
            onClick = {
                SparkCompat.copy(snapshot(view))
                SocialNotices.emit("Stats copied")
            },
            icon = asset("copy-01"),
        )
    )

    // The link items appear only while spark holds a last profile URL; with none, the menu has no
    // copy or open entries for it.
    SparkCompat.lastProfileUrl?.let { url ->
        add(
            MenuAction(
                "Copy last profile link",
                onClick = {
                    SparkCompat.copy(url)
                    SocialNotices.emit("Profile link copied")
                },
                icon = asset("copy-01"),
            )
        )
        add(
            MenuAction(
                "Open last profile",
                onClick = { ClientPlatform.openUri(url) },
                icon = asset("link-external-01"),
            )
        )
    }
    // Same for the health report: without a last URL there is no open entry.
    SparkCompat.lastHealthUrl?.let { url ->
        add(
            MenuAction(
                "Open last health report",
                onClick = { ClientPlatform.openUri(url) },
                icon = asset("link-external-01"),
            )
        )
    }
}

/**
 * Joins the lines with newlines. For example, 50 FPS with cpuProcess 0.12 and no system figure
 * starts with "FPS: 50 (20.0 ms per frame)" and then "CPU: game 12%". The CPU line is dropped when
 * stats fail or report nothing, and the Mods line is dropped when the loader call throws.
 */
private fun snapshot(view: SparkView): String = buildList {
    val ms = if (view.fps > 0) " (${millis(1000.0 / view.fps)} ms per frame)" else ""
    add("FPS: ${view.fps}$ms")
    // CPU usage from spark, listed only when it reports any.
    val stats = runCatching { SparkCompat.stats(false) }.getOrNull()
    listOfNotNull(
        stats?.cpuProcess?.let { "game ${percent(it)}" },
        stats?.cpuSystem?.let { "system ${percent(it)}" },
    ).takeIf { it.isNotEmpty() }?.let { add("CPU: ${it.joinToString(", ")}") }
    add("Minecraft: ${platformLabel()}")
    runCatching { FabricLoader.getInstance().allMods.size }.getOrNull()?.let { add("Mods: $it") }
    // This label is fixed and does not depend on which screen is actually showing.
    add("Screen: main menu")
}.joinToString("\n")
