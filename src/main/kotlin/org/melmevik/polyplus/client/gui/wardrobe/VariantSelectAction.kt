/*
 * Adapts onSelectVariant to a one-argument callback by pairing the chosen variant id with the
 * captured item's group key.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticGroupKey

internal class VariantSelectAction(
    private val onSelectVariant: (CosmeticGroupKey, Int) -> Unit,
    private val item: CosmeticUiItem,
) : (Int) -> Unit {
    override fun invoke(variantId: Int) {
        onSelectVariant(item.key, variantId)
    }
}
