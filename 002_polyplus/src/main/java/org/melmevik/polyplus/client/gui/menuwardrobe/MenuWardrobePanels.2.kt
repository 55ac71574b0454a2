package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.SelectionDefaults
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.selectableRow
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit

private val SlotRowHeight = CustomizeKit.rowHeight
/**
 * Centred vertically, the art is 6dp shorter than the row, leaving a 3dp gap above and below.
 */
private val SlotArtSize = CustomizeKit.rowHeight - 6.dp

/** One wardrobe slot as a selectable row: the slot's art on the left, its type and item name on the right. */
@Composable
private fun SlotRow(slot: RailSlot, active: Boolean, requester: FocusRequester, onClick: () -> Unit) {
    val theme = OneConfigTheme.current
    // A null name reads as "Empty" both in the row's selection label and in the visible secondary
    // text, so the two stay consistent.
    val name = slot.name
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(SlotRowHeight)
            .focusRequester(requester)
            .selectableRow(active, onClick, "${slot.type.displayName}, ${name ?: "Empty"}", OneConfigTheme.shape(CustomizeKit.rowRadius))
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(SlotArtSize)
                .clip(OneConfigTheme.shape(5.dp))
                .background(theme.componentBackground),
            contentAlignment = Alignment.Center,
        ) {
            val item = slot.item
            val cape = slot.cape
            // An equipped item takes precedence over a cape, so a slot holding both shows only the
            // item. With neither, the placeholder fills the box.
            when {
                // Cosmetic art keeps a 2dp inset from the rounded box, while cape art fills it
                // edge to edge.
                item != null -> CosmeticArt(item, item.equippedVariantId, Modifier.fillMaxSize().padding(2.dp))
                cape != null -> MojangCapeArt(cape, Modifier.fillMaxSize())
                else -> SlotPlaceholder()
            }
        }
        // Weight 1f gives the text column only the width left after the art, so long names
        // ellipsize on one line instead of widening the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = slot.type.displayName,
                color = SelectionDefaults.itemContentColor(active),
                style = theme.typography.body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            Text(
                text = name ?: "Empty",
                color = SelectionDefaults.itemSecondaryColor(active),
                style = theme.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}
