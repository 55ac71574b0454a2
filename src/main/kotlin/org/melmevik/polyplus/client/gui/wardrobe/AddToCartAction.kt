/*
 * Pairs a store entry with one chosen variant and passes both to onAddToCart when invoked. Unlike
 * the equip action, this callback is never null.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

internal class AddToCartAction(
    private val onAddToCart: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    private val info: CosmeticStoreInfo,
    private val variant: CosmeticVariantUi,
) : () -> Unit {
    override fun invoke() {
        onAddToCart(info, variant)
    }
}
