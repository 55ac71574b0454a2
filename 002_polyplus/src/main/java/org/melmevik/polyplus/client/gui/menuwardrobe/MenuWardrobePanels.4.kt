package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.BundleCatalog
import org.melmevik.polyplus.client.cosmetics.FeaturedBundle
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.PriceLabel

/**
 * Shows the current bundle offer, one fixed-height row per bundled item, and a button that calls
 * onMarketplace.
 */
@Composable
fun SeasonalBundlePanel(
    items: List<CosmeticUiItem>,
    onMarketplace: () -> Unit,
    modifier: Modifier,
) {
    // The featured bundle is fetched asynchronously and stays null until it arrives.
    val live by produceState<FeaturedBundle?>(null) { value = BundleCatalog.featured() }
    // Keyed on items and live, so the offer is rebuilt once with live = null and again when the
    // fetched bundle arrives.
    val offer = remember(items, live) { bundleOffer(items, live) }
    val secondary = OneConfigTheme.current.textColorSecondary

    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                offer.label,
                color = secondary,
                style = OneConfigTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name only the width left after the price label, so a long
                // name is ellipsized instead of pushing the price out.
                Text(
                    offer.name,
                    style = OneConfigTheme.current.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // No price label is drawn when the offer has no info.
                offer.info?.let { PriceLabel(it.basePrice, it.finalPrice, it.discounted) }
            }
            // A null description adds no child, so spacedBy leaves no empty gap.
            offer.description?.let {
                Text(
                    it,
                    color = secondary,
                    style = OneConfigTheme.current.typography.small,
                )
            }
        }

        offer.rows.forEach { item ->
            BundleRow(
                item,
                Modifier
                    .fillMaxWidth()
                    .height(BundleRowHeight),
            )
        }

        TextButton(
            "Open Marketplace",
            onMarketplace,
            Modifier.fillMaxWidth(),
            style = ControlStyle.Primary,
            size = ControlSize.Large,
        )
    }
}
