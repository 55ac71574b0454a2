package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.clickableTextWithSound
import org.melmevik.polyplus.client.gui.lobbyshell.ModLogo
import org.melmevik.polyplus.client.gui.lobbyshell.MoreMenuPanel
import org.melmevik.polyplus.client.gui.lobbyshell.rememberModMenu

val POPUP_EDGE = 265.dp

/** Size of the mod menu's logo inside its 18dp slot. */
private val MOD_LOGO_SIZE = 14.5.dp

@Composable
internal fun ModMenuLogo(
    logo: ImageBitmap,
    tint: Color,
) {
    Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
        ModLogo(logo, size = MOD_LOGO_SIZE, tint = tint)
    }
}

/**
 * Shows one of two pages, chosen by screen.moreLinked; every close action only clears
 * screen.moreOpen.
 */
@Composable
fun MorePanel(
    screen: OneClientPauseScreen,
    modifier: Modifier = Modifier,
    routes: Boolean = false,
) {
    // Remembered without keys, so the linked entries are read once and are not refreshed while the
    // panel stays composed.
    val linked = remember { pauseLinkedEntries() }
    // Keyed on screen so the close lambda is rebuilt if a different pause screen is passed in.
    val close = remember(screen) { { screen.moreOpen = false } }
    // If moreLinked is set but no linked entries exist, this falls through to the main page.
    if (screen.moreLinked && linked.isNotEmpty()) {
        // The linked config menus get a page of their own.
        MoreMenuPanel(
            Modifier.heightIn(max = 560.dp).pauseGlass().verticalScroll(rememberScrollState()),
            modifier,
        ) {
            MoreMenuSection(
                title = "Configs",
                hint = null,
                keys = linked.map { PauseKey.of(it.getBinding()) },
                actions = linked.map { entry -> { close(); entry.open() } },
            )
            PauseRow("Back", key = PauseKey.of(ABORT_KEYBINDS.normal)) { close() }
        }
        // Returning here keeps the main page from also being composed below the configs page.
        return
    }
    // With a mod menu available, entries flagged as the mod menu are not listed separately.
    val modMenu = rememberModMenu()
    val entries = screen.capture.more.filterNot { modMenu != null && it.modMenu }
    // The game-level routes and the mod menu only appear when this panel carries the routes.
    val game = if (routes) {
        // listOfNotNull drops slots the capture lacks, so this yields zero, one or two rows.
        listOfNotNull(screen.capture.entry(PauseSlot.ADVANCEMENTS), screen.capture.entry(PauseSlot.STATS))
    } else {
        emptyList()
    }
    // Null when routes is false or no mod menu exists, so the Mods row is skipped in both cases.
    val mods = modMenu.takeIf { routes }
    MoreMenuPanel(
        Modifier
            .heightIn(max = 560.dp)
            .pauseGlass()
            // Overflow scrolls so every row stays reachable on any screen height.
            .verticalScroll(rememberScrollState()),
        modifier,
    ) {
        game.forEach { entry -> PauseRow(entry.label) { close(); screen.invoke(entry) } }
        mods?.let { (logo, open) ->
            PauseRow("Mods", icon = { ModMenuLogo(logo, Color.White) }) { close(); open() }
        }
        if (entries.isNotEmpty()) {
            MoreMenuSection(
                title = "Mods",
                hint = uncapturedHint(entries.size),
                keys = entries.map { PauseKey.of(it.getBinding()) },
                actions = entries.map { entry -> { screen.invoke(entry) } },
            )
        }
        // Switches to the configs page in place rather than closing the panel.
        if (linked.isNotEmpty()) PauseRow("Configs", key = PauseKey.Underline) { screen.moreLinked = true }
        // The label is "Back" when routes is true and "OK" otherwise; both close the panel.
        PauseRow(if (routes) "Back" else "OK", key = PauseKey.of(ABORT_KEYBINDS.normal)) { close() }
    }
}

/**
 * The 0 branch is not reached from MorePanel, which only builds the section for non-empty entries;
 * 3 yields "3 mod controls only work here".
 */
private fun uncapturedHint(count: Int) = when (count) {
    0 -> null
    1 -> "1 mod control only works here"
    else -> "$count mod controls only work here"
}

/** Scrim behind the More panel — clicking outside it closes the panel. */
@Composable
fun BoxScope.MoreDismiss(screen: OneClientPauseScreen) {
    val backOut = remember(screen) {
        {
            screen.moreOpen = false
        }
    }
    // Fills the parent, so the panel only gets its own clicks when it is drawn above this scrim.
    Box(Modifier.matchParentSize().clickableTextWithSound(backOut))
}
