/*
 * Wraps the shop callback so that a click passes on the store item captured when the handler was
 * built.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

private class WardrobeShopClick(
    private val onShop: (CosmeticStoreInfo) -> Unit,
    private val info: CosmeticStoreInfo,
) : () -> Unit {
    override fun invoke() {
        onShop(info)
    }
}
