package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

/**
 * A listed cosmetic: either a single cosmetic (its own hash and url) or a group whose
 * [variants] are the cosmetics themselves.
 */
@Serializable
data class CosmeticGroupResponse(
    val id: Int,
    val type: CosmeticType,
    val name: String,
    val slots: List<BodySlot> = emptyList(),
    val hash: String = "",
    val url: String? = null,
    val variants: List<CosmeticDefinition> = emptyList(),
) {
    /**
     * The definitions this entry stands for: its variants (in the entry's slots unless they name their own, and
     * under its id and name as their group), or itself when it has none.
     */
    fun flatten(): List<CosmeticDefinition> =
        variants.map { it.copy(slots = it.slots.ifEmpty { slots }, groupId = id, groupName = name) }
            .ifEmpty { listOf(CosmeticDefinition(id, type, name, hash, url, slots)) }
}
