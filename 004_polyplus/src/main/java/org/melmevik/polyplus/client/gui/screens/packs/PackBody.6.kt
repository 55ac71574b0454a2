package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/** Draws a single pack row: icon, title and details, and the right-hand actions. */
@Composable
private fun PackCard(
    item: PackItem,
    side: PackSide,
    visible: List<String>,
    view: PackView,
    interactive: Boolean,
) {
    val session = view.session
    val theme = OneConfigTheme.current
    // All rows share at least PackRowHeight. A row can still grow taller, for example with a
    // two-line description.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = PackRowHeight)
                .padding(horizontal = 6.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PackIcon(item, session)
        // The weight gives the text column whatever width the icon and actions leave over, so the
        // actions keep their full size.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight makes a long title shrink and end in an ellipsis, so it never pushes
                // the marker off the row.
                Text(
                    text = item.title,
                    modifier = Modifier.weight(1f),
                    color = theme.textColor,
                    style = theme.typography.body,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                // The marker appears only on selected packs that are required or fixed. If a pack
                // is both, the required wording wins.
                if (item.selected && (item.required || item.fixed)) {
                    TooltipBox(
                        text =
                            if (item.required) "The game needs this pack."
                            else "This pack stays in place.",
                        placement = TooltipPlacement.AboveCenter,
                    ) {
                        Text(
                            text = "!",
                            color = theme.mutedText,
                            style = theme.typography.small,
                        )
                    }
                }
            }
            // A blank or whitespace-only description is skipped, so it takes no line.
            if (item.description.isNotBlank()) {
                Text(
                    text = item.description,
                    color = theme.textColorSecondary,
                    style = theme.typography.small,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Skip the folder line on the unselected side when the view already groups packs by folder.
            if (item.folder.isNotEmpty() && (side == PackSide.Selected || !view.foldered)) {
                Text(
                    text = "In ${item.folder}",
                    color = theme.mutedText,
                    style = theme.typography.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
            // The badge row is built only when a badge will show. An empty row would still add a
            // 2.dp gap under the text.
            if (item.server || !item.compatible) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (item.server) Badge("From server")
                    if (!item.compatible) Badge(item.warning, tone = BadgeTone.Warning)
                }
            }
        }
        PackActions(item = item, side = side, visible = visible, view = view, interactive = interactive)
    }
}
