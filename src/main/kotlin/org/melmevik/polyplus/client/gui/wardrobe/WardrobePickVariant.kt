/*
 * Binds a store item's id to the variant-pick callback, leaving only the second number open.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

private class WardrobePickVariant(
    private val onPickStoreVariant: (Int, Int) -> Unit,
    private val info: CosmeticStoreInfo,
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        // For example, invoke(3) on item 12 calls onPickStoreVariant(12, 3).
        onPickStoreVariant(info.id, it)
    }
}
