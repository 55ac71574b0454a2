/*
 * Looks up the store product for a cosmetic variant, then either starts a forced checkout of just
 * that product or clears the pending flag and reports that it can't be bought, with all state
 * writes run on the main thread.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.melmevik.polyplus.client.cosmetics.CosmeticStore
import org.melmevik.polyplus.client.gui.wardrobe.CartEntry
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticVariantUi
import org.melmevik.polyplus.client.utils.ClientPlatform

internal suspend fun checkoutVariant(
    variant: CosmeticVariantUi,
    label: String,
    checkoutPending: MutableState<Boolean>,
    status: MutableState<String>,
    cart: SnapshotStateList<CartEntry>,
) {
    val view = CosmeticStore.view(variant.id).getOrNull()
    val productId = view?.storeProductId
    // A failed lookup and a missing or blank product id both take this path.
    if (productId.isNullOrBlank()) {
        ClientPlatform.runOnMain {
            checkoutPending.value = false
            status.value = "$label isn't purchasable yet."
        }
        return
    }
    ClientPlatform.runOnMain { checkout(checkoutPending, status, cart, listOf(productId), force = true) }
}
