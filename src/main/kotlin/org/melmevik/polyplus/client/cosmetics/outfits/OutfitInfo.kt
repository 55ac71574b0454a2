package org.melmevik.polyplus.client.cosmetics.outfits

import org.melmevik.polyplus.client.network.http.responses.BodySlot

/**
 * One outfit as the library presents it: an id, display name, favorite flag, optional skin, cape and
 * particle color, and the equipped cosmetic id per body slot. [blank] marks the synthesized "Blank" entry.
 */
data class OutfitInfo(
    val id: Int,
    val name: String,
    val favorite: Boolean,
    val skinId: Int?,
    val mojangCapeId: String?,
    val particleColor: Int?,
    val equipped: Map<BodySlot, Int>,
    val createdAt: String,
    val updatedAt: String,
    val blank: Boolean = false,
)
