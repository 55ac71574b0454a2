/*
 * Renders a store entry's price as a composable row, with the price label first and a secondary
 * caption counting the variants when the entry bundles more than one. The class is itself a
 * no-argument composable function, so an instance can be passed wherever composable content is
 * expected.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

/** Row showing the price label, plus a bundled count when there is more than one variant. */
private class WardrobePriceRow(
    private val info: CosmeticStoreInfo,
    private val variants: List<CosmeticVariantUi>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PriceLabel(info)
            // A single variant gets no caption, while three variants show "3 bundled".
            if (variants.size > 1) {
                Text(
                    text = "${variants.size} bundled",
                    color = PolyTheme.current.textColorSecondary,
                    style = PolyTheme.current.typography.caption,
                )
            }
        }
    }
}
