/*
 * Draws the lobby's bottom dock on the home page: a scene-switcher tile and, when spark is
 * installed, a spark tile that shows live frame figures or profiler status. LobbyDock lays the
 * tiles out in a panel row and tells each DockTile whether it is first or last, which sets its
 * outer padding. SparkTile polls readSpark into local state and builds its label, click action and
 * popup menu from that snapshot. Menu actions call SparkCompat, then a refresh callback, so the
 * tile updates without waiting for the next poll. Failures are reported through SocialErrors and
 * confirmations through SocialNotices.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.Image
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import net.fabricmc.loader.api.FabricLoader
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPopup
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.SocialNotices
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.platformLabel
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.pausescreen.TabularLabel
import org.melmevik.polyplus.client.gui.pausescreen.rememberRiseAnchor
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.SparkCompat
import org.melmevik.polyplus.compat.SparkProfile

/** Dock tile icon. */
private val dockTileIcon: @Composable BoxScope.() -> Unit = {
    LobbyIcon("image-01")
}

private val DOCK_RADIUS = 20.dp

/**
 * Padding at the dock's outer ends and above and below every tile. SCENE_TILE subtracts it twice,
 * so a scene tile that is both first and last comes out exactly bar-height wide.
 */
private val DOCK_INSET = 6.dp

/**
 * Padding on each inner side of a tile, so two neighbouring tiles sit 2 × 3 = 6 dp apart, the same
 * as DOCK_INSET at the outer ends.
 */
private val DOCK_GAP = 3.dp

private val TILE_RADIUS = 14.dp

/**
 * This is the content width. DockTile adds its padding outside it. Alone, the tile is barHeight −
 * 12 + 6 + 6 = barHeight wide. With a spark tile after it, the end padding is only 3 dp, so it is
 * barHeight − 3.
 */
private val SCENE_TILE = LobbyLayout.barHeight - DOCK_INSET * 2

private val SPARK_TILE = 84.dp

// How often the spark tile re-reads its figures.
private const val SPARK_TICK_MILLIS = 500L

/** Formats a 0..1 share as a whole percentage. */
private fun percent(value: Double): String = "${(value * 100).roundToInt()}%"

/** Formats seconds as m:ss. */
private fun clock(seconds: Long): String = "%d:%02d".format(seconds / 60, seconds % 60)

/** One decimal below 100, whole numbers from there on. */
private fun millis(value: Double): String = when {
    // Example: 1000.0 / 60 = 16.666 gives "16.7", and 1000.0 / 7 = 142.857 gives "143". The output
    // feeds the spark tile's ms line and the copied stats.
    value < 100 -> "%.1f".format(value)
    else -> value.roundToInt().toString()
}

/** The lobby's bottom dock on the home page: the scene switcher, plus a spark tile when spark is installed. */
@Composable
fun LobbyDock(lobby: LobbyShell) {
    // Off the home page the dock composes nothing. SceneControl checks the same condition, so the
    // picker the scene tile opens is also home-only.
    if (lobby.page != LobbyPage.Home) {
        return
    }
    // Read once per composition. It decides whether the spark tile exists and whether the scene
    // tile is last, which changes its end padding from DOCK_GAP to DOCK_INSET.
    val spark = SparkCompat.installed
    Row(
        Modifier.height(LobbyLayout.barHeight).panel(DOCK_RADIUS),
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        // Toggles lobby.sceneOpen, the flag SceneControl reads to show the picker. While the
        // picker is open, active keeps this tile's bed lit and hides its tooltip.
        DockTile("Change scene", SCENE_TILE, first = true, last = !spark,
            active = lobby.sceneOpen, onClick = { lobby.sceneOpen = !lobby.sceneOpen }) {
            Image(
                painterResource(icon("image-03")),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
            )
        }
        if (spark) {
            SparkTile(first = false, last = true)
        }
    }
}

/**
 * A dock tile: a hoverable, clickable cell with a [rowFrame] bed drawn in
 * the tile's own shape and an optional hover tooltip.
 *
 * [active] keeps the bed lit and hides the tooltip.
 */
@Composable
private fun DockTile(
    label: String,
    width: Dp,
    first: Boolean,
    last: Boolean,
    active: Boolean = false,
    tooltip: Boolean = true,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    // The interaction source drives hoverable(). The observed hovered flag lights the bed and
    // gates the tooltip.
    val (hover, hovered) = rememberSocialHover()
    val shape = ppShape(TILE_RADIUS)
    // Padding sits inside the click area, so the gaps between tiles stay clickable.
    Box(
        Modifier
            .fillMaxHeight()
            .hoverable(hover)
            .clickableWithSound(label, shape = shape, onClick = onClick)
            .padding(
                start = if (first) DOCK_INSET else DOCK_GAP,
                end = if (last) DOCK_INSET else DOCK_GAP,
                top = DOCK_INSET,
                bottom = DOCK_INSET,
            )
            .width(width),
        contentAlignment = Alignment.Center,
    ) {
        // The bed matches the Box's inner area, which is inside the padding. So it is drawn inset
        // from the click area, and the padded gaps stay clickable without lighting up. Passing
        // hovered || active keeps it lit while the tile's menu or picker is open.
        Box(rowFrame(Modifier.matchParentSize(), pressed = false, hovered = hovered || active, shape = shape))
        content()
        // The tooltip shows only on hover, only while the tile is not active, and only if tooltip
        // is set. Opening the menu therefore removes the label.
        if (tooltip && hovered && !active) {
            TooltipPopup(label, TooltipPlacement.AboveCenter)
        }
    }
}

/** Snapshot of the figures shown on the spark tile; failed reads fall back to zero or false. */
private fun readSpark(): SparkView = SparkView(
    fps = runCatching { Platform.compatibility().fps() }.getOrDefault(0).coerceAtLeast(0),
    profile = SparkCompat.profile,
    available = runCatching { SparkCompat.available }.getOrDefault(false),
    busy = runCatching { SparkCompat.busy() }.getOrDefault(false),
    ready = SparkCompat.ready,
)

/**
 * Holds a polled SparkView and a menu-open flag. If a report is ready and no profile is running, a
 * click opens that report; otherwise a click toggles a popup menu of spark actions at the rise
 * anchor. The two text lines show, in order of priority: the ready report, a running profile's
 * elapsed time, an upload in progress, or the current FPS and frame time.
 */
@Composable
private fun SparkTile(first: Boolean, last: Boolean) {
    // The first snapshot is read synchronously when the tile enters composition, so it shows
    // figures before the first tick.
    var view by remember { mutableStateOf(readSpark()) }
    // Re-read the figures for as long as the tile is shown.
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect never restarts. The loop ends only when its coroutine is
        // cancelled as the tile leaves composition.
        while (true) {
            delay(SPARK_TICK_MILLIS)
            view = readSpark()
        }
    }
    var menuOpen by remember { mutableStateOf(false) }
    val anchor = rememberRiseAnchor()
    Box(contentAlignment = Alignment.TopStart) {
        // A finished report, while no profile is running, turns the tile
        // into a shortcut that opens it; otherwise the click toggles the menu.
        val ready = view.ready.takeUnless { view.profiling }
        // Rebuilt only when ready changes. The lambda reads and writes view and menuOpen through
        // their state delegates, so it needs no other keys.
        val onClick = remember(ready) {
            {
                if (ready != null) {
                    // Re-reads spark at once, so whatever openReady changes shows without waiting
                    // up to SPARK_TICK_MILLIS.
                    SparkCompat.openReady()
                    view = readSpark()
                } else {
                    menuOpen = !menuOpen
                }
            }
        }
        // The label doubles as the tooltip and the click description. For example, a ready label
        // of "Health report" gives "Open health report".
        DockTile(
            label = ready?.let { "Open ${it.label.lowercase()}" } ?: "spark tools",
            width = SPARK_TILE,
            first = first,
            last = last,
            active = menuOpen,
            onClick = onClick,
        ) {
            val profile = view.profile
            when {
                ready != null -> SparkLines(
                    "${ready.label} ready",
                    "Click to open",
                    live = true,
                )
                // Example: 75 seconds after startedAt on a 120-second profile, shown is 75 and
                // clock prints "1:15". A start time in the future clamps to 0, giving "0:00".
                profile is SparkProfile.Running -> {
                    // Elapsed time, clamped to the requested length.
                    val shown = ((System.currentTimeMillis() - profile.startedAt) / 1000)
                        .coerceIn(0, profile.seconds)
                    SparkLines("Profiling", clock(shown), live = true)
                }
                profile == SparkProfile.Uploading -> SparkLines("Uploading", "to spark", live = true)
                else -> SparkLines(
                    "${view.fps} FPS",
                    if (view.fps > 0) "${millis(1000.0 / view.fps)} ms" else "-- ms",
                    live = false,
                )
            }
        }
        // The popup lives only while menuOpen is set. Escape, the popup's own dismiss request and
        // the menu's onDismiss all run the same close lambda.
        if (menuOpen) {
            // Remembered so the same lambda instance is passed to all three closers on every
            // recomposition.
            val close = remember { { menuOpen = false } }
            EscapeCloses(close)
            Popup(anchor, close, PopupProperties(focusable = true)) {
                LobbyUserTheme {
                    // Items are rebuilt from the current snapshot each time the tile recomposes,
                    // so enabled states follow the poll. The refresh callback re-reads spark right
                    // after an action.
                    MenuList(
                        items = sparkItems(view) { view = readSpark() },
                        onDismiss = close,
                    )
                }
            }
        }
    }
}

/** The tile's two lines of text; [live] tints the top line with the accent colour. */
@Composable
private fun SparkLines(top: String, bottom: String, live: Boolean) {
    Column(
        Modifier.padding(horizontal = 8.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TabularLabel(
            top,
            fontSize = 13.sp,
            color = if (live) OneConfigTheme.accent else socialTextPrimary,
            fontWeight = FontWeight.Medium,
        )
        TabularLabel(bottom, fontSize = 11.sp, color = mutedText, fontWeight = FontWeight.Normal)
    }
}

/**
 * Composable because themedIcon is. That is why startStat and sparkItems must be composable as
 * well.
 */
@Composable
private fun icon(name: String): String = themedIcon("assets/polyplus/mainmenu/$name.svg")

/**
 * A menu entry that starts a profile of the given length, disabled while spark is not available. A
 * false return from startProfile shows an error. refresh runs in both cases, so the tile can pick
 * up a Running profile.
 */
@Composable
private fun startStat(seconds: Int, label: String, view: SparkView, refresh: () -> Unit) =
    MenuAction(
        label,
        icon("play-circle"),
        enabled = view.available,
        onClick = {
            if (!SparkCompat.startProfile(seconds)) {
                SocialErrors.emit("spark couldn't start the profiler.")
            }
            refresh()
        },
    )

/** The spark menu: profiler controls, health report, stats copy and links to the last uploads. */
@Composable
private fun sparkItems(view: SparkView, refresh: () -> Unit): List<MenuAction> {
    // Items in order: profiler control (stop while profiling, otherwise the two start lengths),
    // health report, copy stats, then link entries only for URLs SparkCompat still holds.
    val items = mutableListOf<MenuAction>()
    // Stop is disabled during Uploading, so it cannot be pressed again while an upload is in
    // progress.
    if (view.profiling) {
        items.add(
            MenuAction(
                "Stop and upload now",
                icon("check-circle"),
                enabled = view.profile != SparkProfile.Uploading,
                onClick = {
                    if (!SparkCompat.stopProfile()) {
                        SocialErrors.emit("spark couldn't stop the profiler.")
                    }
                    refresh()
                },
            )
        )
    } else {
        // These lengths set the upper bound the Running branch clamps to, so the tile counts up to
        // "0:30" or "2:00".
        items.add(startStat(30, "Profile 30 seconds", view, refresh))
        items.add(startStat(120, "Profile 2 minutes", view, refresh))
    }
    // Read when the menu is built. Both the label and the enabled state follow it, and the menu is
    // rebuilt on each poll while open.
    val health = SparkCompat.healthRunning
    items.add(
        MenuAction(
            label = if (health) "Making health report" else "Health report",
            icon = icon("globe-01"),
            enabled = view.available && !health,
            onClick = {
                if (SparkCompat.healthReport()) {
                    SocialNotices.emit("Making a health report")
                } else {
                    SocialErrors.emit("spark couldn't make a health report.")
                }
            },
        )
    )
    items.add(
        MenuAction(
            "Copy stats",
            icon("copy-01"),
            onClick = {
                SparkCompat.copy(snapshot(view))
                SocialNotices.emit("Stats copied")
            },
        )
    )
    // Both profile entries appear only while lastProfileUrl is non-null. The health link below
    // follows the same rule for lastHealthUrl.
    SparkCompat.lastProfileUrl?.let { url ->
        items.add(MenuAction("Copy last profile link", icon("copy-01"), onClick = {
            SparkCompat.copy(url)
            SocialNotices.emit("Profile link copied")
        }))
        items.add(MenuAction("Open last profile", icon("link-external-01"), onClick = {
            ClientPlatform.openUri(url)
        }))
    }
    SparkCompat.lastHealthUrl?.let { url ->
        items.add(MenuAction("Open last health report", icon("link-external-01"), onClick = {
            ClientPlatform.openUri(url)
        }))
    }
    return items
}

/** Plain-text summary put on the clipboard by "Copy stats". */
private fun snapshot(view: SparkView): String {
    // Example output: "FPS: 60 (16.7 ms per frame)", "CPU: game 12%, system 30%", the platform
    // line, "Mods: 85", "Screen: main menu". With 0 FPS the first line is just "FPS: 0".
    val lines = mutableListOf<String>()
    lines += "FPS: ${view.fps}" +
        if (view.fps > 0) " (${millis(1000.0 / view.fps)} ms per frame)" else ""
    // A failed stats read gives null. The CPU line is then left out, and the rest of the summary
    // is still built.
    val stats = runCatching { SparkCompat.stats(force = false) }.getOrNull()
    val cpu = listOfNotNull(
        stats?.cpuProcess?.let { "game ${percent(it)}" },
        stats?.cpuSystem?.let { "system ${percent(it)}" },
    )
    // Written only if at least one share is known. For example, a cpuProcess of 0.123 alone gives
    // "CPU: game 12%".
    if (cpu.isNotEmpty()) {
        lines += "CPU: ${cpu.joinToString(", ")}"
    }
    lines += "Minecraft: ${platformLabel()}"
    // The mod count line is added only if the loader call succeeds.
    runCatching { FabricLoader.getInstance().allMods.size }.onSuccess { lines += "Mods: $it" }
    lines += "Screen: main menu"
    return lines.joinToString("\n")
}
