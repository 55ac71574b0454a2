package org.melmevik.polyplus.client.gui.wardrobe

/**
 * One line of the shared checkout cart: a store variant under its cart key
 * ([cosmeticCartKey]), with its prices and the store product checkout sells it as.
 */
data class CartEntry(
    val productId: String,
    val name: String,
    val description: String?,
    val basePrice: Float?,
    val finalPrice: Float?,
    val discountRate: Int,
    val stripeProductId: String?,
    val coverAssetId: Int?,
) {
    val key: String get() = productId

    val storeProductId: String? get() = stripeProductId
}
