/*
 * Passes its captured store info to onShop each time this no-argument callback runs.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

internal class OpenShopAction(
    private val onShop: (CosmeticStoreInfo) -> Unit,
    private val info: CosmeticStoreInfo,
) : () -> Unit {
    override fun invoke() {
        onShop(info)
    }
}
