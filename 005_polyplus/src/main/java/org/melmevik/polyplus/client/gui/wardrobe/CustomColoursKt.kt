/*
 * Renders one row of the custom colours editor from the shared CustomColours state: the slot's
 * displayed colour, whether a save is running, and which slot's picker is open. Clicking a swatch
 * toggles openSlot, which holds one id, so at most one picker popup is shown across rows. Picker
 * previews and final picks go to slotRowPickPreview and slotRowPickPicked.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.Placement
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.control
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.cosmetics.colors.PaletteSlot
import org.melmevik.polyplus.client.gui.ThemedIcon

/** One palette slot: the base-colour swatch plus the slot name. A customisable slot opens an
 *  inline colour picker on it; a locked slot shows a lock and does not. */
@Composable
fun SlotRow(colours: CustomColours, slot: PaletteSlot) {
    val theme = PolyTheme.current
    val locked = !slot.customizable
    val saving = colours.saving
    // A draft entry for this slot wins over the palette's base colour for the current colorway, so
    // unsaved edits show at once in the swatch and hex text.
    val value = colours.draft[slot.id] ?: colours.palette.baseColor(slot, colours.colorway)
    val swatchShape = PolyTheme.shape(6.dp)
    Row(
        Modifier.fillMaxWidth().height(SLOT_ROW_HEIGHT).graphicsLayer {
            // The row's look for locked and saving states is applied in the graphics layer by
            // slotRowGraphicsLayer rather than by changing the layout.
            slotRowGraphicsLayer(locked, saving, theme, this)
        },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A locked slot's swatch is inert: no control and no popup.
        Box {
            // Clipping comes before the background so the fill stays inside the rounded swatch
            // shape.
            val base = Modifier.size(SWATCH_SIZE)
                .clip(swatchShape)
                .background(opaque(value))
                .border(1.dp, theme.borderColor, swatchShape)
            Box(
                if (locked) base else base.control(
                    label = "Change ${slot.name}",
                    onClick = { colours.openSlot = if (colours.openSlot == slot.id) null else slot.id },
                    enabled = !saving,
                    shape = swatchShape,
                    focusable = false,
                    indication = null,
                ),
            )
            // Saving hides the popup even while openSlot still names this slot, and clicks are
            // disabled meanwhile.
            if (!locked && !saving && colours.openSlot == slot.id) {
                AuraColorPopup(
                    rgb = value,
                    onPreview = { slotRowPickPreview(colours, slot, it) },
                    onPicked = { slotRowPickPicked(colours, slot, it) },
                    // Only close if this slot is still the open one.
                    onDismiss = { if (colours.openSlot == slot.id) colours.openSlot = null },
                    label = slot.name,
                    alpha = false,
                    placement = Placement.BelowStart,
                )
            }
        }
        Text(
            slot.name,
            modifier = Modifier.weight(1f),
            color = theme.textColor,
            style = theme.typography.small,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (locked) {
            ThemedIcon("lock", theme.textColorSecondary, 12.dp)
            Text("Locked", color = theme.textColorSecondary, style = theme.typography.small)
        } else {
            // Editable slots show their colour as hex.
            Text(hex(value), color = theme.textColorSecondary, style = theme.typography.small)
        }
    }
}
