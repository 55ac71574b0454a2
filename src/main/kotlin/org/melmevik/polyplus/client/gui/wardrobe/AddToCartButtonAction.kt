/*
 * Fixes a store entry and variant up front, so each invocation passes that same pair to the cart
 * callback.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

internal class AddToCartButtonAction(
    private val onAddToCart: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    private val info: CosmeticStoreInfo,
    private val variant: CosmeticVariantUi,
) : () -> Unit {
    override fun invoke() = onAddToCart(info, variant)
}
