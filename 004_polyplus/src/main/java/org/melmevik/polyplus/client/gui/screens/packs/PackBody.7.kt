package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import org.melmevik.oneconfig.api.ui.v1.components.DropdownMenu
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.Placement

// Action row shown for one pack: the options, turn on/off and more-actions controls.
@Composable
private fun PackActions(item: PackItem, side: PackSide, visible: List<String>, view: PackView, interactive: Boolean) {
    val session = view.session
    // Re-evaluated whenever the pack or the session revision changes.
    val configurable = remember(item.id, session.revision) { session.optionsFor(item) }
    var open by remember { mutableStateOf(false) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        if (configurable) {
            // Clicks are ignored unless interactive, though the buttons still render; every action
            // in this row uses the same guard.
            IconButton("settings", "Pack options", { if (interactive) session.openOptions(item) })
        }
        // The selection decides whether turn on or turn off is shown.
        if (item.selected) {
            IconButton("minus", "Turn off", { if (interactive) session.unselect(item) }, enabled = item.canUnselect)
        } else {
            IconButton("plus", "Turn on", { if (interactive) session.select(item) }, enabled = item.canSelect)
        }
        Box {
            // The tooltip is hidden while the menu is open.
            IconButton(
                "dots-vertical",
                "More actions",
                { if (interactive) open = !open },
                tooltip = if (!open && interactive) "More actions" else null,
                active = open,
            )
            // Without interactive the menu is not composed, and a click cannot set open.
            if (interactive) {
                // Entries are built only while the menu is open; when closed an empty list is
                // passed, so packMenu is not called on every recomposition.
                DropdownMenu(
                    open,
                    { open = false },
                    if (open) packMenu(item, side, visible, view) else emptyList(),
                    placement = Placement.BelowEnd,
                )
            }
        }
    }
}
