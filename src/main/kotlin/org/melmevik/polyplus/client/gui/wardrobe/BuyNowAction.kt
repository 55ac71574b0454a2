/*
 * No-argument callback that sends its captured store info and selected variant to onBuyNow, with
 * no condition on any invocation.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

internal class BuyNowAction(
    private val onBuyNow: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    private val info: CosmeticStoreInfo,
    private val variant: CosmeticVariantUi,
) : () -> Unit {
    override fun invoke() {
        onBuyNow(info, variant)
    }
}
