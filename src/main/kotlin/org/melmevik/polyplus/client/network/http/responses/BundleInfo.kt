package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A store bundle: its prices in dollars, discount in percent, and the store product checkout sells it as. */
@Serializable
data class BundleInfo(
    val id: Int,
    val name: String,
    val description: String? = null,
    @SerialName("base_price") val basePrice: Float? = null,
    @SerialName("final_price") val finalPrice: Float? = null,
    @SerialName("discount_rate") val discountRate: Int = 0,
    @SerialName("cover_asset_id") val coverAssetId: Int? = null,
    @SerialName("store_product_id") val storeProductId: String? = null,
) {
    val discounted: Boolean get() = discountRate > 0

    /** Only a bundle with a store product can be checked out. */
    val purchasable: Boolean get() = !storeProductId.isNullOrBlank()
}
