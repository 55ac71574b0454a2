/*
 * Captures a store entry and variant so that a no-argument click forwards both to the buy-now
 * callback.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

internal class BuyNowAction(
    private val onBuyNow: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    private val info: CosmeticStoreInfo,
    private val variant: CosmeticVariantUi,
) : () -> Unit {
    override fun invoke() = onBuyNow(info, variant)
}
