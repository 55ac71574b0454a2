/*
 * Wraps the buy-now callback as a no-argument click action that sends the captured store item and
 * variant on every click.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

private class WardrobeBuyNowClick(
    private val onBuyNow: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    private val info: CosmeticStoreInfo,
    private val variant: CosmeticVariantUi,
) : () -> Unit {
    override fun invoke() {
        // Each click makes a new call with the same captured pair, so repeated clicks call the
        // callback again each time.
        onBuyNow(
            info,
            variant
        )
    }
}
