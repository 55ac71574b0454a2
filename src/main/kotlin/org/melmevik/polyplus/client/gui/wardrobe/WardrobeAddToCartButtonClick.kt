/*
 * Turns the add-to-cart callback into a no-argument click handler that sends the captured store
 * item and variant each time it runs.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

private class WardrobeAddToCartButtonClick(
    private val onAddToCart: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    private val info: CosmeticStoreInfo,
    private val variant: CosmeticVariantUi,
) : () -> Unit {
    override fun invoke() {
        // The item goes first and the variant second, as the callback type expects.
        onAddToCart(info, variant)
    }
}
