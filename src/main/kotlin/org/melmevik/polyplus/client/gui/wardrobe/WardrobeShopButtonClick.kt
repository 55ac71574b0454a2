/*
 * Turns the shop callback into a no-argument click action that opens the captured store item.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

private class WardrobeShopButtonClick(
    private val onShop: (CosmeticStoreInfo) -> Unit,
    private val info: CosmeticStoreInfo,
) : () -> Unit {
    override fun invoke() {
        onShop(info)
    }
}
