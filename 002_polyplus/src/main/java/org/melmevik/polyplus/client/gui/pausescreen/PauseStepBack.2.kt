package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Divider

/**
 * Rows run top to bottom. A captured slot with no entry is skipped, so the list closes up instead
 * of leaving a gap.
 */
@Composable
private fun StepBackRows(screen: OneClientPauseScreen, rowHeight: Dp) {
    val captured = screen.capture
    captured.entry(PauseSlot.OPTIONS)?.let {
        MenuRow(
            it.glyph,
            it.label,
            height = rowHeight,
            enabled = it.enabled,
            tooltip = it.tooltip,
            onClick = it.press
        )
    }

    // Shown only when allowed, and placed between the captured Options and World rows.
    if (screen.canWorldOptions) MenuRow(
        asset("globe-01"),
        "World options",
        height = rowHeight,
        onClick = screen::openWorldOptions
    )
    captured.entry(PauseSlot.WORLD)?.let {
        MenuRow(
            it.glyph,
            it.label,
            height = rowHeight,
            enabled = it.enabled,
            tooltip = it.tooltip,
            onClick = it.press
        )
    }
    if (screen.canHost) MenuRow(
        asset("log-in-04"),
        PauseWorldAccess.hostLabel,
        height = rowHeight,
        onClick = screen::openHost
    )
    captured.entry(PauseSlot.ADVANCEMENTS)?.let {
        MenuRow(
            it.glyph,
            it.label,
            height = rowHeight,
            enabled = it.enabled,
            tooltip = it.tooltip,
            onClick = it.press
        )
    }
    captured.entry(PauseSlot.STATS)?.let {
        MenuRow(
            it.glyph,
            it.label,
            height = rowHeight,
            enabled = it.enabled,
            tooltip = it.tooltip,
            onClick = it.press
        )
    }
    MenuRow("settings", "Mods", height = rowHeight, onClick = screen::openMods)
    LinkedModRow(screen, rowHeight)

    // The "More" popup only shows here when it was not opened from the linked mod row
    val moreShown = screen.moreOpen && !screen.moreLinked
    Box(Modifier.focusRequester(rememberMoreTrigger(moreShown)), contentAlignment = Alignment.TopStart) {
        // Clearing moreLinked gives this row the popup. If the popup was open from the linked row,
        // moreShown is false here, so a click reopens it under this row instead of closing it.
        MenuRow(
            asset("dots-vertical"),
            "More",
            height = rowHeight,
            onClick = { screen.moreLinked = false; screen.moreOpen = !moreShown })
        if (moreShown) MorePopup(screen, rememberToolAnchor(true))
    }

    // Sets Quit apart from the other rows, with 6 dp above and below the divider.
    Spacer(Modifier.height(6.dp)); Divider(); Spacer(Modifier.height(6.dp))
    // This is the only row in this list given destructive = true.
    captured.entry(PauseSlot.QUIT)?.let {
        MenuRow(
            it.glyph,
            it.label,
            height = rowHeight,
            destructive = true,
            enabled = it.enabled,
            tooltip = it.tooltip,
            onClick = it.press
        )
    }
}
