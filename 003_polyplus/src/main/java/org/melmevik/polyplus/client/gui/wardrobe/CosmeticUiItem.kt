/*
 * Holds one wardrobe cosmetic group for display: its variants, ownership, and which variant is
 * equipped, with the item's id always equal to its group id.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticType

data class CosmeticUiItem(
	val groupId: Int,
	val type: CosmeticType,
	val name: String,
	val collection: String,
	val owned: Boolean,
	val equipped: Boolean,
	val variants: List<CosmeticVariantUi>,
	val equippedVariantId: Int?,
	val equippedCosmeticId: Int? = equippedVariantId,
	val memberIds: Set<Int> = emptySet(),
) {
	val id: Int get() = groupId

	val hasVariants: Boolean get() = variants.size > 1

	fun variant(variantId: Int?): CosmeticVariantUi? = variants.firstOrNull { it.id == variantId }

	/**
	 * Falls back to the given id when no variant matches: artId(7) with no variant 7 returns 7,
	 * and null stays null.
	 */
	fun artId(variantId: Int?): Int? = variant(variantId)?.artId ?: variantId
}
