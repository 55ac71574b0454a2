/*
 * Shows a lobby widget that polls the frame rate and spark profiler state every half second and
 * switches its row between a ready-result prompt, a running profile clock, an upload notice and
 * live FPS with frame time. readSpark builds a fresh snapshot each time and turns failures from
 * the compatibility calls into zero or false. A click either opens a ready spark result or toggles
 * a dropdown whose actions come from sparkItems. Each action re-reads state through a refresh
 * callback, so the row updates before the next poll, and Copy stats builds its text through
 * snapshot.
 */
package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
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

import kotlin.math.roundToInt

import kotlinx.coroutines.delay

import net.fabricmc.loader.api.FabricLoader

import org.melmevik.design.ui.components.DropdownMenu
import org.melmevik.design.ui.components.MenuAction
import org.melmevik.design.ui.components.Placement
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.client.gui.platformLabel
import org.melmevik.polyplus.client.gui.SocialNotices
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyUserTheme
import org.melmevik.polyplus.client.gui.pausescreen.PauseGlyph
import org.melmevik.polyplus.client.gui.pausescreen.TabularLabel
import org.melmevik.polyplus.client.gui.pausescreen.WIDGET_INSET
import org.melmevik.polyplus.client.gui.pausescreen.WidgetFace
import org.melmevik.polyplus.client.gui.pausescreen.asset
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.SparkCompat
import org.melmevik.polyplus.compat.SparkProfile

/**
 * A negative or failing frame rate becomes 0, which later selects the "-- ms" text; profile and
 * ready are read without runCatching, unlike the other fields.
 */
private fun readSpark(): SparkView {
    val fps = runCatching { Platform.compatibility().fps() }.getOrDefault(0).coerceAtLeast(0)
    return SparkView(
        fps,
        SparkCompat.profile,
        runCatching { SparkCompat.available }.getOrDefault(false),
        runCatching { SparkCompat.busy() }.getOrDefault(false),
        SparkCompat.ready
    )
}

private const val SPARK_TICK_MILLIS = 500L

@Composable
internal fun LobbyPerformance() {
    var view by remember { mutableStateOf(readSpark()) }
    // The Unit key never changes, so this loop starts once and runs until the widget leaves
    // composition, which cancels it at the delay.
    LaunchedEffect(Unit) { while (true) { delay(SPARK_TICK_MILLIS); view = readSpark() } }
    var menu by remember { mutableStateOf(false) }
    // A ready spark link is only offered while nothing is being profiled.
    val ready = view.ready.takeUnless { view.profiling }
    // Keyed on ready so the click lambda always captures the current link; each branch ends in
    // Unit so both give the lambda the same result type.
    val press = remember(ready) {
        {
            if (ready != null) {
                SparkCompat.openReady()
                // Re-reading right away hides the opened link now instead of up to 500 ms later.
                view = readSpark()
                Unit
            } else {
                menu = !menu
                Unit
            }
        }
    }
    Box(contentAlignment = Alignment.TopStart) {
        WidgetFace(WidgetSize.ROW.height, label = ready?.let { "Open ${it.label.lowercase()}" } ?: "spark tools", open = menu, onClick = press) { lit ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = WIDGET_INSET),
                horizontalArrangement = Arrangement.spacedBy(ROW_GAP),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val muted = PolyTheme.current.mutedText
                Box(Modifier.size(ROW_GLYPH), contentAlignment = Alignment.Center) {
                    PauseGlyph(asset("loading-02"), if (lit) socialTextPrimary else muted, ROW_GLYPH)
                }
                val profile = view.profile
                when {
                    ready != null -> {
                        TabularLabel(ready.label + " ready", 13.sp, PolyTheme.accent)
                        Spacer(Modifier.weight(1f))
                        TabularLabel("Click to open", 12.sp, muted, FontWeight.Normal)
                    }
                    profile is SparkProfile.Running -> {
                        TabularLabel("Profiling", 13.sp, PolyTheme.accent)
                        Spacer(Modifier.weight(1f))
                        // Elapsed time is capped at the profile length and floored at zero;
                        // started 75,000 ms ago on a 60-second run gives 60, shown as 1:00.
                        val seconds = ((System.currentTimeMillis() - profile.startedAt) / 1000L).coerceIn(0L, profile.seconds)
                        TabularLabel(clock(seconds), 12.sp, muted, FontWeight.Normal)
                    }
                    // Uploading shows one label with no right-hand text.
                    profile == SparkProfile.Uploading -> TabularLabel("Uploading profile", 13.sp, PolyTheme.accent)
                    else -> {
                        TabularLabel("${view.fps} FPS", 13.sp)
                        Spacer(Modifier.weight(1f))
                        // At 144 FPS the frame time is 6.94…, shown as "6.9 ms"; at 0 FPS the
                        // division is skipped.
                        TabularLabel(if (view.fps > 0) "${millis(1000.0 / view.fps)} ms" else "-- ms", 12.sp, muted, FontWeight.Normal)
                    }
                }
            }
        }
        if (menu) {
            // Remembered once, since it only writes the view state and needs no other captured
            // values.
            val refresh = remember { { view = readSpark() } }
            val items = sparkItems(view, refresh)
            LobbyUserTheme {
                DropdownMenu(true, { menu = false }, items, placement = Placement.AboveStart, menuGap = 10.dp)
            }
        }
    }
}

private val ROW_GLYPH = 16.dp

private val ROW_GAP = 8.dp

/**
 * Minutes are not padded and seconds are padded to two digits, so 95 gives "1:35" and 600 gives
 * "10:00".
 */
private fun clock(seconds: Long): String = "%d:%02d".format(seconds / 60, seconds % 60)

/**
 * Values under 100 keep one decimal; larger ones are rounded, so 8 FPS (125.0 ms) gives "125".
 */
private fun millis(value: Double): String = if (value < 100) "%.1f".format(value) else value.roundToInt().toString()

/**
 * A fraction becomes a whole percent, so 0.237 gives "24%".
 */
private fun percent(value: Double): String = "${(value * 100).roundToInt()}%"

/**
 * Disabled when spark is unavailable; refresh runs whether or not the start succeeded, so the row
 * shows the real state either way.
 */
private fun profileItem(seconds: Int, label: String, view: SparkView, refresh: () -> Unit) = MenuAction(label, {
    if (!SparkCompat.startProfile(seconds)) SocialErrors.emit("spark couldn't start the profiler.")
    refresh()
}, asset("play-circle"), enabled = view.available)

private fun sparkItems(view: SparkView, refresh: () -> Unit): List<MenuAction> {
    val items = mutableListOf<MenuAction>()
    // While a profile runs, the only profiling action is stop, and it is disabled during upload so
    // it cannot be pressed twice.
    if (view.profiling) {
        items += MenuAction("Stop and upload now", {
            if (!SparkCompat.stopProfile()) SocialErrors.emit("spark couldn't stop the profiler.")
            refresh()
        }, asset("check-circle"), enabled = view.profile != SparkProfile.Uploading)
    } else {
        items += profileItem(30, "Profile 30 seconds", view, refresh)
        items += profileItem(120, "Profile 2 minutes", view, refresh)
    }
    // Read once when the menu is built, so the label and enabled state reflect the moment the menu
    // was composed.
    val health = SparkCompat.healthRunning
    items += MenuAction(if (health) "Making health report" else "Health report", {
        if (SparkCompat.healthReport()) SocialNotices.emit("Making a health report")
        else SocialErrors.emit("spark couldn't make a health report.")
    }, asset("globe-01"), enabled = view.available && !health)
    items += MenuAction("Copy stats", {
        SparkCompat.copy(snapshot(view))
        SocialNotices.emit("Stats copied")
    }, asset("copy-01"))
    // Link entries are added only when an earlier profile or health report left a URL.
    SparkCompat.lastProfileUrl?.let { url ->
        items += MenuAction("Copy last profile link", {
            SparkCompat.copy(url)
            SocialNotices.emit("Profile link copied")
        }, asset("copy-01"))
        items += MenuAction("Open last profile", { ClientPlatform.openUri(url) }, asset("link-external-01"))
    }
    SparkCompat.lastHealthUrl?.let { url ->
        items += MenuAction("Open last health report", { ClientPlatform.openUri(url) }, asset("link-external-01"))
    }
    return items
}

/**
 * Each entry is one line of the copied text, joined with newlines.
 */
private fun snapshot(view: SparkView): String = buildList {
    add("FPS: ${view.fps}${if (view.fps > 0) " (${millis(1000.0 / view.fps)} ms per frame)" else ""}")
    // The CPU line is left out when the stats call fails or both CPU values are null; otherwise it
    // lists whichever values exist.
    runCatching { SparkCompat.stats(fresh = false) }.getOrNull().let { stats ->
        listOfNotNull(stats?.cpuProcess?.let { "game ${percent(it)}" }, stats?.cpuSystem?.let { "system ${percent(it)}" })
        .takeIf(List<String>::isNotEmpty)?.let { add("CPU: ${it.joinToString(", ")}") }
    }
    add("Minecraft: ${platformLabel()}")
    // The mod count line is left out if the loader call throws.
    runCatching { FabricLoader.getInstance().allMods.size }.getOrNull()?.let { add("Mods: $it") }
    add("Screen: main menu")
}.joinToString("\n")
