/*
 * Zero-argument callback that hands its captured CosmeticStoreInfo to onShop whenever it is
 * invoked, with no conditions.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

internal class ShopInfoAction(
    private val onShop: (CosmeticStoreInfo) -> Unit,
    private val info: CosmeticStoreInfo,
) : () -> Unit {
    override fun invoke() {
        onShop(info)
    }
}
