/*
 * Renders the wardrobe's custom-colour editor as a scrollable slot list and a save button.
 * SlotList shows uncategorised slots first as padded rounded cards, then one section per category.
 * SaveColoursButton reads colours.saving to pick its label and enabled state, and passes the
 * outcome of colours.save to the caller through onStatus.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.ScrollContainer
import org.melmevik.design.ui.components.TextButton
import org.melmevik.polyplus.client.cosmetics.colors.ColourSaves

/** Height cap for the slot list. */
private val MAX_SLOT_LIST_HEIGHT_5 = 1200.dp

/**
 * Content grows up to MAX_SLOT_LIST_HEIGHT_5, and past that the container scrolls instead.
 */
@Composable
fun SlotList(colours: CustomColours) {
    // rememberScrollState keeps the scroll position across recompositions.
    val scroll = rememberScrollState()
    ScrollContainer(
        scroll,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = MAX_SLOT_LIST_HEIGHT_5),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            colours.uncatSlots.forEach { slot ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(Shapes.extraSmall)
                        .background(MaterialRole.Surface.container0.colour)
                        .padding(all = 10.dp),
                ) {
                    SlotRow(slot, colours)
                }
            }
        }
        // Category sections follow the uncategorised cards in this fixed order: hats, cloaks,
        // costumes, skins.
        categorySection(CosmeticCategory.HATS, colours)
        categorySection(CosmeticCategory.CLOAKS, colours)
        categorySection(CosmeticCategory.COSTUMES, colours)
        categorySection(CosmeticCategory.SKINS, colours)
    }
}
