/*
 * Forwards the captured store info and variant to onEquipShop. When that callback is null,
 * invoking this does nothing.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

internal class EquipShopAction(
    private val onEquipShop: ((CosmeticStoreInfo, CosmeticVariantUi) -> Unit)?,
    private val info: CosmeticStoreInfo,
    private val variant: CosmeticVariantUi,
) : () -> Unit {
    override fun invoke() {
        onEquipShop?.invoke(info, variant)
    }
}
