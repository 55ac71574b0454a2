package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import org.melmevik.oneconfig.api.ui.v1.components.MenuItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.polyplus.client.gui.lobbyshell.decodeModLogo
import org.melmevik.polyplus.client.gui.lobbyshell.icon
import org.melmevik.polyplus.client.gui.lobbyshell.label
import org.melmevik.polyplus.compat.LinkedModMenus

@Composable
private fun LinkedEntry(entry: LinkedModMenus.Entry, onDone: () -> Unit) {
    val label = entry.label
    val onRun = remember(onDone, entry) {
        {
            onDone()
            LinkedModMenus.open(entry)
        }
    }
    MenuItem(
        label,
        onRun,
        icon = entry.icon,
        size = MenuItemSize.Regular
    )
}

// Row that toggles the popup listing the menus of linked mods; hidden when there are none.
@Composable
fun LinkedModRow(screen: OneClientPauseScreen, height: Dp) {
    // Entries are read once, so entries added later stay hidden until this row re-enters
    // composition.
    val linked = remember { pauseLinkedEntries() }
    if (linked.isEmpty()) return
    val logo = remember { decodeModLogo(LinkedModMenus.logo) }
    // The popup state is shared, so it counts as open for this row only while moreLinked is also
    // set.
    val open = screen.moreOpen && screen.moreLinked
    Box(Modifier.focusRequester(rememberMoreTrigger(open))) {
        val onRun = remember(screen, open) {
            {
                screen.moreLinked = true
                // Toggling from open rather than moreOpen means a popup already showing for the
                // other trigger switches to the linked list instead of closing.
                screen.moreOpen = !open
            }
        }
        MenuRow(
            asset("link-external-01"),
            LinkedModMenus.displayName ?: "More from your mods",
            height = height,
            logo = logo,
            onClick = onRun
        )
        if (open) {
            MorePopup(screen, rememberToolAnchor(true))
        }
    }
}
