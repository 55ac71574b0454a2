/*
 * Decodes a skin record with kotlinx.serialization, where absent keys other than id take defaults,
 * and converts it to PlayerSkinInfo.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SkinResponse(
    val id: Int,
    val name: String = "",
    val model: String = SkinModel.Classic.serializedName,
    val url: String = "",
    val hash: String = "",
    val favorite: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
    val active: Boolean = false,
) {
    /**
     * Maps the model string through SkinModel.fromSerialized and lowercases the hash, so
     * differently cased hashes compare equal; other fields pass through unchanged.
     */
    fun toInfo(): PlayerSkinInfo = PlayerSkinInfo(id, name, SkinModel.fromSerialized(model), url, hash.lowercase(), favorite, createdAt, active)
}
