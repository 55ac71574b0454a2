package org.melmevik.polyplus.client.cosmetics.outfits

import kotlinx.serialization.Serializable

/**
 * The result of applying an outfit: the outfit, the skin that came with it if any, and whether the
 * current look was adopted.
 */
@Serializable
data class ApplyOutfitResponse(
    val outfit: OutfitResponse,
    val skin: SkinResponse? = null,
    val adopted: Boolean = false,
)
