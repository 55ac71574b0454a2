/*
 * Shows a store item's price next to an optional variant count, with both centred vertically in
 * one row that has a 6 dp gap between its children.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

/**
 * The variant count comes from the caller and is not read from the store item, so it must match
 * the variants the card shows.
 */
internal class WardrobeVariantInfoRow(
    private val info: CosmeticStoreInfo,
    private val variantCount: Int,
) {
    @Composable
    operator fun invoke() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            PriceLabel(info)
            // The count appears only when there are two or more variants: 1 shows the price alone,
            // while 3 shows the price and "3 variants". A count of 0 or less also shows only the
            // price.
            if (variantCount > 1) {
                Text(
                    text = "$variantCount variants",
                    style = OneConfigTheme.current.typography.caption,
                    color = OneConfigTheme.current.textColorSecondary,
                )
            }
        }
    }
}
