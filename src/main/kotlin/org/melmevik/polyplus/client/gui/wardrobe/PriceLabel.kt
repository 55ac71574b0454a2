package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

/** A store cosmetic's price, as [PriceLabel] draws it. */
@Composable
fun PriceLabel(info: CosmeticStoreInfo) = PriceLabel(info.basePrice, info.finalPrice, info.discounted)

/**
 * A store price in dollars: the final price, after the base price struck through when [discounted].
 * Nothing shows when the store gives no price.
 */
@Composable
fun PriceLabel(basePrice: Float?, finalPrice: Float?, discounted: Boolean) {
    val price = finalPrice ?: basePrice ?: return
    val theme = OneConfigTheme.current
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        if (discounted && basePrice != null && basePrice != price) {
            Text(
                money(basePrice.toDouble(), "USD"),
                color = theme.textColorSecondary,
                style = theme.typography.small.copy(textDecoration = TextDecoration.LineThrough),
                maxLines = 1,
            )
        }
        Text(money(price.toDouble(), "USD"), style = theme.typography.bodyMedium, maxLines = 1)
    }
}
