package org.melmevik.polyplus.client.gui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.PolyPlusRecentServers

// Recent servers and worlds of the left column; an empty list shows a placeholder row that opens singleplayer.
@Composable
private fun AnimatedVisibilityScope.RecentEntries(entries: List<QuickplayEntry>?, actions: MenuActions) {
    Column {
        // A null list renders nothing at all; only a non-null empty list gets the placeholder,
        // since `== true` keeps null from counting as empty.
        if (entries?.isEmpty() == true) {
            Spacer(Modifier.height(12.dp))
            ServerRow(
                "Nothing played yet",
                "Recents show up here",
                null,
                "assets/polyplus/mainmenu/server.png",
                actions.singleplayer,
            )
        }
        // Each row, the first included, gets a 12dp gap above it, matching the placeholder's
        // spacing.
        entries?.forEach { entry ->
            Spacer(Modifier.height(12.dp))
            // Click handlers are remembered per actions and entry, so a row keeps the same lambda
            // across recompositions until either of them changes.
            when (entry) {
                is QuickplayEntry.Server -> ServerRow(
                    PolyPlusRecentServers.listLabel(entry.data.name, entry.data.ip),
                    serverStatusText(entry.data),
                    rememberFavicon(entry.data.iconBytes),
                    // Hypixel addresses get their own fallback icon
                    "assets/polyplus/mainmenu/" + if (entry.data.ip.contains("hypixel", ignoreCase = true)) "hypixel.png" else "server.png",
                    remember(actions, entry) { { actions.connect(entry.data) } },
                )
                is QuickplayEntry.World -> ServerRow(
                    entry.world.name,
                    "Singleplayer \u00b7 " + entry.world.gameMode.shortDisplayName.string,
                    rememberFavicon(entry.world.iconBytes),
                    "assets/polyplus/mainmenu/server.png",
                    remember(actions, entry) { { actions.openWorld(entry.world.id) } },
                )
            }
        }
    }
}

// Leading icon slot of the dropdown pill.
@Composable
private fun DropdownPillIcon(leadingIcon: String, ink: Color) {
    Icon(leadingIcon, ink, Modifier.size(18.dp))
}
