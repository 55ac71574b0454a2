package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

// Draws the folder path as a row of clickable segments.
@Composable
private fun Breadcrumbs(path: String, view: PackView, modifier: Modifier) {
    val theme = OneConfigTheme.current
    // An empty path yields only the root crumb; splitting "" would give [""] and add a duplicate
    // root. For "a/b" the crumbs are ("","Available"), ("a","a"), ("a/b","b").
    val parts = if (path.isEmpty()) emptyList() else path.split('/')
    // Root crumb "" plus one per depth. Ancestors are clickable; only the directory you're
    // currently in is inert.
    val crumbs = listOf("" to "Available") + parts.indices.map { i ->
        parts.take(i + 1).joinToString("/") to parts[i]
    }

    Row(modifier, horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
        crumbs.forEachIndexed { i, (crumb, label) ->
            val isCurrent = i == crumbs.lastIndex
            // A separator goes before every crumb but the root.
            if (i > 0) Text("/", color = theme.mutedText, fontSize = theme.typography.small, maxLines = 1, softWrap = false)
            val targeted = view.drag.folderTargeted(crumb)
            val rootKey = "crumb:$crumb"
            // Drops this crumb's drop target when it leaves composition, so a crumb that is no
            // longer shown stops accepting dragged packs.
            DisposableEffect(rootKey) {
                onDispose { view.drag.removeFolderTarget(rootKey) }
            }
            // Only the current crumb is weighted, with fill off, so a long final label shrinks and
            // ellipsizes instead of pushing the ancestors out of the row.
            val clickModifier = Modifier
                .then(if (isCurrent) Modifier.weight(1f, fill = false) else Modifier)
                .clip(OneConfigTheme.shape(6.dp))
                .then(if (targeted) Modifier.background(OneConfigTheme.accent.copy(alpha = 0.22f)) else Modifier)
                .onGloballyPositioned {
                    // Only ancestor crumbs act as drop targets for dragged packs.
                    if (isCurrent) view.drag.removeFolderTarget(rootKey) else view.drag.setFolderTarget(rootKey, crumb, it)
                }
                .clickable(enabled = !isCurrent) { view.session.setFolder(crumb) }
                .padding(horizontal = 4.dp, vertical = 2.dp)
            Box(clickModifier) {
                Text(
                    label,
                    color = if (isCurrent) theme.textColor else theme.textColorSecondary,
                    fontSize = theme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
        }
    }
}
