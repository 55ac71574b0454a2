package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One cosmetic (or one variant of a group) as the backend lists it, with where its bundle is. */
@Serializable
data class CosmeticDefinition(
    val id: Int,
    val type: CosmeticType,
    val name: String,
    /** SHA-256 (lowercase hex) of the cosmetic's bundle archive. */
    @SerialName("hash") val textureSha256: String = "",
    /** Where the bundle archive is downloaded from; none for a local bundle. */
    val url: String? = null,
    val slots: List<BodySlot> = emptyList(),
    @SerialName("model_id") val modelId: String? = null,
    @SerialName("default_variant") val defaultVariant: String? = null,
    /** The arm width ("classic" or "slim") this variant is made for; null when it fits both. */
    @SerialName("skin_model") val model: String? = null,
    /** The variant's own label within its group; the cosmetic's name when it has none. */
    @SerialName("variant_name") val variantName: String = name,
    /** The name of the group the variant belongs to; the cosmetic's name when it stands alone. */
    @SerialName("group_name") val groupName: String = name,
    /** The id of the group the variant belongs to; the cosmetic's own id when it stands alone. */
    @SerialName("group_id") val groupId: Int = id,
    /** Where the cosmetic's cover picture is; none when the backend gives no cover. */
    @SerialName("cover_url") val coverUrl: String? = null,
) {
    /** The slots this cosmetic may be equipped in. */
    val allowedSlots: List<BodySlot> get() = slots

    val hash: String get() = textureSha256

    /** The variant the bundle shows, or null when it has none. */
    val variantKey: String? get() = defaultVariant

    /** The slot the cosmetic goes in unless one is asked for: its first slot. */
    fun preferredSlot(): BodySlot? = slots.firstOrNull { BodySlot.isEquippableSlot(it) }

    fun allowsSlot(slot: BodySlot): Boolean = slot in slots
}
