package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import org.melmevik.polyplus.client.cosmetics.CosmeticStore
import org.melmevik.polyplus.client.gui.wardrobe.CartEntry
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticVariantUi
import org.melmevik.polyplus.client.gui.wardrobe.toCartEntry
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Looks up the store product of [variant] and, on the main thread, adds it to [cart]
 * unless an entry with [key] is already there.
 */
internal suspend fun addVariantToCart(
    variant: CosmeticVariantUi,
    label: String,
    cart: SnapshotStateList<CartEntry>,
    info: CosmeticStoreInfo,
    status: MutableState<String?>,
    key: String,
) {
    // A failed lookup and a missing product both leave priceId null, which is then handled like a
    // blank id.
    val priceId = CosmeticStore.view(variant.id).getOrNull()?.storeProductId
    ClientPlatform.runOnMain {
        if (priceId.isNullOrBlank()) status.value = "$label isn't purchasable yet."
        else if (cart.none { it.key == key }) {
            cart += info.toCartEntry(variant, priceId)
            status.value = "$label added to cart."
        }
    }
}
