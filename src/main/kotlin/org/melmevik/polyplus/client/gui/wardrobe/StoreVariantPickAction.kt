/*
 * Adapts a picker's index-only callback by prepending the bound store entry's id, so index 2
 * becomes (id, 2).
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

internal class StoreVariantPickAction(
    private val onPickStoreVariant: (Int, Int) -> Unit,
    private val info: CosmeticStoreInfo,
) : (Int) -> Unit {

    override fun invoke(index: Int) = onPickStoreVariant(info.id, index)
}
