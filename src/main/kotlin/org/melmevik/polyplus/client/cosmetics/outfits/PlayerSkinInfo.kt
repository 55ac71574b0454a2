package org.melmevik.polyplus.client.cosmetics.outfits

/**
 * Equality and hashCode compare every field, so toggling favorite makes instances unequal.
 */
data class PlayerSkinInfo(
    val id: Int,
    val name: String,
    val model: SkinModel,
    val url: String,
    val hash: String,
    val favorite: Boolean,
    val createdAt: String,
    /** The skin the account wears now, as the library listing reports it. */
    val active: Boolean = false,
)
