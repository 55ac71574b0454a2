package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.MutableState

import org.melmevik.polyplus.client.cosmetics.CosmeticStore
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticVariantUi
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Looks up the store product of [variant] and starts a checkout for it on the main thread.
 */
internal suspend fun checkoutVariant(
    variant: CosmeticVariantUi,
    label: String,
    checkoutPending: MutableState<Boolean>,
    status: MutableState<String?>,
) {
    // A failed lookup and a missing product both give a null priceId.
    val priceId = CosmeticStore.view(variant.id).getOrNull()?.storeProductId
    ClientPlatform.runOnMain {
        if (priceId.isNullOrBlank()) {
            // No checkout starts on this path, so the pending flag has to be reset here.
            checkoutPending.value = false
            status.value = "$label isn't purchasable yet."
        } else {
            // Only this one product is sent to checkout.
            checkout(checkoutPending, status, listOf(priceId), true)
        }
    }
}
