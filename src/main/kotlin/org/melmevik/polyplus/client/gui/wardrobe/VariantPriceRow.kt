/*
 * Lays out a store entry's price and an optional variant-count hint in one row, spaced 6 dp apart
 * and centred vertically; PriceLabel draws the price itself.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

/**
 * Price label; a muted "N variants" hint sits alongside when there is more than one.
 */
@Composable
private fun VariantPriceRow(info: CosmeticStoreInfo, variantCount: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PriceLabel(info)
        // Entries with zero or one variant show only the price; a count of 3 adds "3 variants" at
        // 11 sp in the theme's secondary text colour.
        if (variantCount > 1) {
            SocialText(
                text = "$variantCount variants",
                fontSize = 11.sp,
                color = OneConfigTheme.current.textColorSecondary,
            )
        }
    }
}
