/*
 * Models a serializable outfit list payload whose fields fall back to defaults when absent from
 * input.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "active_outfit_id" maps to activeOutfitId, which stays null if the key is missing.
 */
@Serializable
data class OutfitListResponse(
    val outfits: List<OutfitResponse> = emptyList(),
    @SerialName("active_outfit_id") val activeOutfitId: Int? = null,
    val limit: Int = 128
)
