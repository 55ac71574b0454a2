package org.melmevik.polyplus.client.cosmetics.outfits

import kotlinx.serialization.Serializable

/** Result of applying an outfit. [skin] and [adopted] are optional in the payload. */
@Serializable
data class ApplyOutfitResponse(
    /** The outfit after it was applied. */
    val outfit: OutfitResponse,
    /** The skin returned with the apply, if any. */
    val skin: SkinResponse? = null,
    /** Whether the apply adopted a new skin. */
    val adopted: Boolean = false,
)
