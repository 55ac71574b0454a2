package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The store's page of one cosmetic variant: the store product checkout sells it as (none while it
 * isn't for sale), and the name, type and cover the events page's reward art shows.
 */
@Serializable
data class CosmeticStoreView(
    @SerialName("store_product_id") val storeProductId: String? = null,
    val name: String? = null,
    val type: CosmeticType? = null,
    @SerialName("cover_asset_id") val coverAssetId: Int? = null,
)
