package org.melmevik.polyplus.client.network.http.responses

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A cosmetic as the store lists it: its variants (the cosmetics a purchase grants), prices in
 * dollars, the discount in percent, its cover, tags and animated previews.
 */
@Serializable
data class CosmeticStoreInfo(
    val id: Int,
    val type: CosmeticType,
    val name: String,
    val description: String? = null,
    @SerialName("base_price") val basePrice: Float? = null,
    @SerialName("final_price") val finalPrice: Float? = null,
    @SerialName("discount_rate") val discountRate: Int = 0,
    @SerialName("cover_asset_id") val coverAssetId: Int? = null,
    @SerialName("created_at") @Serializable(with = ApiInstantSerializer::class) val createdAt: Instant? = null,
    val tags: Tags = Tags(),
    @SerialName("variants") val variantList: List<Variant> = emptyList(),
    /** Animated previews by variant id, for the variants that have one. */
    @SerialName("preview_urls") val previewUrls: Map<Int, String> = emptyMap(),
) {
    val discounted: Boolean get() = discountRate > 0

    /** One purchasable variant: the cosmetic id it grants, its own name and its place in the list. */
    @Serializable
    data class Variant(
        val id: Int,
        @SerialName("variant_name") val variantName: String? = null,
        @SerialName("variant_order") val variantOrder: Int = 0,
    )

    /** The store's own tags (kind, season), the custom theme tags the filter offers, and the categories emotes are listed under. */
    @Serializable
    data class Tags(val system: List<String> = emptyList(), val custom: List<String> = emptyList(), val category: List<String> = emptyList()) {
        val all: List<String> get() = system + custom
    }
}
