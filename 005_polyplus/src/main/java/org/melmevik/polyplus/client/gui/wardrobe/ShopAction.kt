/*
 * Binds one store entry to the shop-opening callback, giving a no-argument action for click
 * handlers.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

/** Open the shop for a store entry. */
private class ShopAction(
    private val onShop: (CosmeticStoreInfo) -> Unit,
    private val info: CosmeticStoreInfo,
) : () -> Unit {
    override operator fun invoke() = onShop(info)
}
