/*
 * Holds one wardrobe entry for the UI, either a single cosmetic or a group, with its variants and
 * equip state. Its helpers turn a variant id into that variant or its artwork id.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticGroupKey
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

data class CosmeticUiItem(
    /** The item's id; also exposed as [id]. */
    val groupId: Int,
    val type: CosmeticType,
    val name: String,
    val collection: String,
    val owned: Boolean,
    val equipped: Boolean,
    val variants: List<CosmeticVariantUi>,
    val equippedVariantId: Int?,
    /** Equipped cosmetic id; defaults to [equippedVariantId]. */
    val equippedCosmeticId: Int? = equippedVariantId,
    /** Ids of the cosmetics grouped into this item; empty by default. */
    val memberIds: Set<Int> = emptySet(),
    /** Whether this item is a group. */
    val grouped: Boolean = false,
) {
    val id: Int get() = groupId
    /**
     * The key carries both groupId and the grouped flag, not the id alone.
     */
    val key get() = CosmeticGroupKey(groupId, grouped)

    /**
     * A single variant does not count; two or more are needed.
     */
    val hasVariants get() = variants.size > 1

    /**
     * Returns null when variantId is null or no variant has that id.
     */
    fun variant(variantId: Int?): CosmeticVariantUi? =
        variantId?.let { vid -> variants.firstOrNull { it.id == vid } }

    /** The artwork id for a variant selection; falls back to the given id when no variant matches. */
    fun artId(variantId: Int?): Int? = variant(variantId)?.artId ?: variantId
}
