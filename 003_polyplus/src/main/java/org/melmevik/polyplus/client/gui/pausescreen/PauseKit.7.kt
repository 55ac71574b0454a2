package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import org.melmevik.oneconfig.api.ui.v1.components.MenuItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.polyplus.client.gui.lobbyshell.decodeModLogo
import org.melmevik.polyplus.client.gui.lobbyshell.getIcon
import org.melmevik.polyplus.client.gui.lobbyshell.getLabel
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.compat.LinkedModMenus

// A More popup item for a pause entry; shows the entry's own sprite when it has one.
@Composable
private fun MoreEntry(entry: PauseEntry, onDone: () -> Unit) {
    val icon = themedIcon(entry.glyph)
    // Null when the entry has no sprite.
    val content: (@Composable () -> Unit)? = entry.sprite?.let { sprite ->
        @Composable { Image(sprite, null) }
    }
    MenuItem(
        entry.label, icon, null, MenuItemSize.Regular, false, false, entry.enabled, entry.tooltip, Modifier,
        content,
        onClick = remember(entry, onDone) { { onDone(); entry.press() } },
    )
}

// Every linked mod menu except Accounts and Friends & Worlds.
internal fun pauseLinkedEntries(): List<LinkedModMenus.Entry> = LinkedModMenus.entries.filter {
    it != LinkedModMenus.Entry.Accounts &&
        it != LinkedModMenus.Entry.FriendsWorlds
}

// A More popup item that opens a linked mod menu
@Composable
private fun LinkedEntry(entry: LinkedModMenus.Entry, onDone: () -> Unit) {
    MenuItem(
        getLabel(entry), themedIcon(getIcon(entry)), null, MenuItemSize.Regular, false, false, true, null,
        Modifier, null,
        onClick = remember(entry, onDone) { { onDone(); LinkedModMenus.open(entry) } },
    )
}

/**
 * The linked-mod row of the pause screen. It only appears when there are linked mod menus,
 * and selecting it toggles the More popup with those menus.
 */
@Composable
fun LinkedModRow(screen: OneClientPauseScreen, height: Dp) {
    // Built once while the row stays composed; later changes to the linked menus are not picked
    // up.
    val entries = remember { pauseLinkedEntries() }
    if (entries.isEmpty()) return
    val logo = remember { decodeModLogo(LinkedModMenus.logo) }
    // Counts as open only while the popup shows the linked menus.
    val open = screen.moreOpen && screen.moreLinked
    Box(Modifier.focusRequester(rememberMoreTrigger(open))) {
        MenuRow(
            asset("link-external-01"), LinkedModMenus.displayName ?: "More from your mods",
            height = height, logo = logo,
            onClick = remember(screen, open) {
                {
                    // Setting moreLinked before the toggle makes the popup show linked menus. If
                    // it is already open with other content, open is false, so this click switches
                    // it to linked menus instead of closing it.
                    screen.moreLinked = true
                    screen.moreOpen = !open
                }
            },
        )
        if (open) MorePopup(screen, anchor = rememberToolAnchor(side = true))
    }
}
