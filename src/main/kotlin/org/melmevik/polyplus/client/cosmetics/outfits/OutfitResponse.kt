/*
 * Decodes an outfit from JSON with kotlinx.serialization, mapping snake_case keys to fields, and
 * converts it into an OutfitInfo.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import org.melmevik.polyplus.client.network.http.responses.BodySlot
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other missing key takes its default, with null for an absent skin, cape
 * or particle colour.
 */
@Serializable
data class OutfitResponse(
    val id: Int,
    val name: String = "",
    val favorite: Boolean = false,
    @SerialName("skin_id") val skinId: Int? = null,
    @SerialName("mojang_cape_id") val mojangCapeId: String? = null,
    @SerialName("particle_color") val particleColor: Int? = null,
    val blank: Boolean = false,
    val equipped: Map<BodySlot, Int> = emptyMap(),
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
) {
    /**
     * Drops entries under BodySlot.Unknown; arguments are positional, and blank is passed last
     * here.
     */
    fun toInfo(): OutfitInfo = OutfitInfo(
        id,
        name,
        favorite,
        skinId,
        mojangCapeId,
        particleColor,
        equipped.filterKeys { it != BodySlot.Unknown },
        createdAt,
        updatedAt,
        blank,
    )
}
