/*
 * Turns a one-argument shop callback into a no-argument action bound to one store entry.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

internal class ShopAction(
    private val onShop: (CosmeticStoreInfo) -> Unit,
    private val info: CosmeticStoreInfo,
) : () -> Unit {
    override fun invoke() = onShop(info)
}
