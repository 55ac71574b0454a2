/*
 * Turns a variant index into a call of onPickStoreVariant with the store entry's id first, so
 * index 2 on entry 7 passes (7, 2).
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

/** Pick a variant by index within a store entry. */
private class PickStoreVariantAction(
    private val onPickStoreVariant: (Int, Int) -> Unit,
    private val info: CosmeticStoreInfo,
) : (Int) -> Unit {
    override operator fun invoke(it: Int) = onPickStoreVariant(info.id, it)
}
