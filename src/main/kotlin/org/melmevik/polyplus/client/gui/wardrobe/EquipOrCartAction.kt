/*
 * A click callback that equips a shop variant or adds it to the cart, chosen by the equippable
 * flag given at construction.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

/** Equip the shop variant when it is equippable, else add it to the cart. */
private class EquipOrCartAction(
    private val equippable: Boolean,
    private val onEquipShop: ((CosmeticStoreInfo, CosmeticVariantUi) -> Unit)?,
    private val info: CosmeticStoreInfo,
    private val variant: CosmeticVariantUi,
    private val onAddToCart: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
) : () -> Unit {
    /**
     * If the variant is equippable but onEquipShop is null, nothing happens, and the cart is not
     * used as a fallback.
     */
    override operator fun invoke() = if (equippable) onEquipShop?.invoke(info, variant) ?: Unit else onAddToCart(info, variant)
}
