package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.MenuItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.polyplus.client.gui.ModIntegrationButton
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.compat.LinkedModMenus

private object PauseKitKt {
    /**
     * The body of the More panel, as a single column:
     *  1. The game entries.
     *  2. The linked mod's "Mods" button, which closes the panel before running its action.
     *  3. The routed entries from linked mods, when [routes] is set.
     *  4. The remaining entries, grouped by section in their original order.
     *  5. The classic pause menu item, with a hint about uncaptured entries.
     */
    @Composable
    private fun ColumnScope.morePanelContent(
        game: List<PauseEntry>,
        mods: Pair<ModIntegrationButton, ImageBitmap?>?,
        linked: List<LinkedModMenus.Entry>,
        entries: List<PauseEntry>,
        screen: OneClientPauseScreen,
        close: () -> Unit,
        routes: Boolean,
    ) {
        for (entry in game) MoreEntry(entry, close)
        // The linked mod's logo, when present, is shown as the item's content.
        if (mods != null) {
            val (button, logo) = mods
            // The click closes the panel first, then runs the button's action with the screen.
            MenuItem(
                "Mods",
                themedIcon(button.icon),
                null,
                MenuItemSize.Regular,
                false,
                false,
                true,
                button.tooltip,
                Modifier,
                logo?.let { { ModMenuLogo(it, mutedText) } },
                remember(close, button, screen) { { close(); button.onClick(screen) } },
            )
        }
        // Routed entries from linked mods, shown only when routes is set.
        val routed = if (routes) linked else emptyList()
        // When routes is false, routed is empty, so the header is skipped even if linked has
        // entries.
        if (routed.isNotEmpty()) {
            // Divider only when game entries or the Mods item sit above, so the routed header
            // never starts with a line.
            if (game.isNotEmpty() || mods != null) Hairline(Modifier.padding(vertical = 4.dp))
            // The host mod's declared noun, or the generic fallback.
            Label(
                LinkedModMenus.displayName ?: "More from your mods",
                11.sp,
                Modifier.padding(start = 10.dp, top = 6.dp, bottom = 2.dp),
                mutedText,
                FontWeight.Medium,
            )
            for (entry in routed) LinkedEntry(entry, close)
        }
        // The divider shows only when something sits above and sections follow, so the panel never
        // opens or closes the sections with a stray line.
        if ((game.isNotEmpty() || mods != null || routed.isNotEmpty()) &&
            entries.isNotEmpty()) {
            Hairline(Modifier.padding(vertical = 4.dp))
        }
        // groupBy keeps sections in order of first appearance and rows in their original order, so
        // a section whose entries are not adjacent still gets one label.
        for ((section, rows) in entries.groupBy { it.section }) {
            Label(
                section,
                11.sp,
                Modifier.padding(start = 10.dp, top = 6.dp, bottom = 2.dp),
                mutedText,
                FontWeight.Medium,
            )
            for (entry in rows) MoreEntry(entry, close)
        }
        if (entries.isNotEmpty()) Hairline(Modifier.padding(vertical = 4.dp))
        // Remembering per screen keeps one callback across recompositions.
        MenuItem(
            "Classic pause menu",
            themedIcon("dots-grid"),
            null,
            MenuItemSize.Regular,
            false,
            false,
            true,
            uncapturedHint(screen.capture.uncaptured),
            Modifier,
            null,
            remember(screen) { screen::openClassicMenu },
        )
    }
}
