package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.DropdownMenu
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon

/** A folder card: icon, name, summary, actions menu and arrow. */
@Composable
private fun FolderCard(folder: PackFolder, view: PackView, interactive: Boolean) {
    val session = view.session
    val theme = OneConfigTheme.current
    val menuOpen = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = PackRowHeight)
            .padding(horizontal = 6.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        FolderIcon(folder, session)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(folder.name, color = theme.textColor, style = theme.typography.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // With no packs this reads "Empty". Otherwise it is the pack count, plus ", 2 on" when
            // two are enabled, and nothing extra when none are.
            val count = when {
                folder.packs.isEmpty() -> "Empty"
                else -> "${packCount(folder.packs.size)}" + when (val on = folder.enabled) {
                    0 -> ""
                    else -> ", $on on"
                }
            }
            // A blank description leaves only the count.
            Text(
                text = if (folder.description.isBlank()) count else "${folder.description} - $count",
                color = theme.textColorSecondary,
                style = theme.typography.small,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        Box(contentAlignment = Alignment.TopStart) {
            // The tooltip is hidden while the menu is open or the card is not interactive.
            val overlay = if (interactive && !menuOpen.value) "More actions" else null
            // Keyed on interactive so the toggle is rebuilt when interactive changes; an unkeyed
            // lambda would keep checking the value it first captured.
            val openMenu = remember(interactive) {
                { if (interactive) menuOpen.value = !menuOpen.value }
            }
            IconButton("dots-vertical", "More actions", onClick = openMenu, overlay = overlay, selected = menuOpen.value)
            // A non-interactive card still shows the dots button, but it has no menu and clicking
            // it does nothing.
            if (interactive) {
                val close = remember { { menuOpen.value = false } }
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = close,
                    items = if (menuOpen.value) folderMenu(folder, view) else emptyList(),
                    placement = Placement.BelowEnd
                )
            }
        }
        Box(modifier = Modifier.size(PackIconSize - 8.dp), contentAlignment = Alignment.Center) {
            ThemedIcon("right-arrow", theme.mutedText, iconSize = 14.dp)
        }
    }
}
