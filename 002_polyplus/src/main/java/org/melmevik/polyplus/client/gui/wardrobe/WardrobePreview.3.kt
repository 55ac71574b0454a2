package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
import org.melmevik.oneconfig.api.ui.v1.components.themedSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

// The wardrobe preview's aura pill: a boxed row that holds the aura swatches and, when opened, a color popup.
@Composable
private fun PreviewPill(
    auraColor: Int?,
    onPreviewAuraColor: (Int?) -> Unit,
    onSelectAuraColor: (Int?) -> Unit,
    modifier: Modifier = Modifier
) {
    // Whether the custom color popup is shown.
    var customOpen by remember { mutableStateOf(false) }

    // The popup is a sibling of the Row inside this Box, so it is stacked over the pill rather
    // than laid out in the row.
    Box(modifier = modifier) {
        Row(
            modifier = Modifier
                .themedSurface(SurfaceKind.Field, OneConfigTheme.shape(PILL_RADIUS), interactive = false)
                // Inner spacing of the pill
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The toggle flips the state, so pressing the custom control again closes an open
            // popup.
            AuraSwatchRow(
                selected = auraColor,
                // The open state and its toggle go to the swatch row, which opens the popup.
                customOpen = customOpen,
                onOpenCustom = { customOpen = !customOpen },
                onSelect = onSelectAuraColor,
            )
        }

        // Composed only while open, so closing drops any state the popup remembered.
        if (customOpen) {
            // A committed custom color goes through the same onSelectAuraColor path as a swatch
            // click.
            AuraColorPopup(
                initial = auraColor,
                onPreview = onPreviewAuraColor,
                onCommit = onSelectAuraColor,
                onClose = { customOpen = false },
                dropGap = 8.dp,
            )
        }
    }
}
