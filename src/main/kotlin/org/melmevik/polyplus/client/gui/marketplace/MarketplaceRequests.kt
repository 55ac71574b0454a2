package org.melmevik.polyplus.client.gui.marketplace

import org.melmevik.polyplus.client.cosmetics.BillingService
import org.melmevik.polyplus.client.cosmetics.CosmeticStore
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticVariantUi
import org.melmevik.polyplus.client.gui.wardrobe.checkoutFailureMessage
import org.melmevik.polyplus.client.gui.wardrobe.checkoutSuccessMessage
import org.melmevik.polyplus.client.gui.wardrobe.toCartEntry
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Looks up the store product of [variant] and, on the main thread, adds it to [state]'s cart as
 * [name] unless it is there already; a variant the store doesn't sell only gets a notice.
 */
internal suspend fun addToCartRequest(variant: CosmeticVariantUi, state: MarketplaceState, name: String, info: CosmeticStoreInfo) {
    val productId = CosmeticStore.view(variant.id).getOrNull()?.storeProductId
    ClientPlatform.runOnMain {
        if (productId.isNullOrBlank()) state.notice = "$name isn't purchasable yet."
        else if (!state.inCart(variant.id)) {
            state.cart += info.toCartEntry(variant, productId)
            state.notice = "$name added to cart."
        }
    }
}

/** Opens the store's checkout for [productIds]; on the main thread, says how it went and drops what was bought from the cart. */
internal suspend fun openCheckoutRequest(productIds: List<String>, state: MarketplaceState) {
    val result = BillingService.checkoutAndOpen(productIds)
    ClientPlatform.runOnMain {
        state.checkoutPending = false
        state.notice = result.fold(::checkoutSuccessMessage, ::checkoutFailureMessage)
        if (result.getOrNull() == BillingService.CheckoutOutcome.Completed) state.cart.removeAll { it.storeProductId in productIds }
    }
}
