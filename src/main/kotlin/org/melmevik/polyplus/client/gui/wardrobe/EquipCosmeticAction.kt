/*
 * Equip callback that calls onOwned only if equipBlocked is false and the item is not already
 * equipped in this same variantId.
 */
package org.melmevik.polyplus.client.gui.wardrobe

internal class EquipCosmeticAction(
    private val equipBlocked: Boolean,
    private val item: CosmeticUiItem,
    private val variantId: Int?,
    private val onOwned: (CosmeticUiItem) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Two null variant ids count as equal, so an equipped item with no variant is skipped.
        if (!equipBlocked && (!item.equipped || variantId != item.equippedVariantId)) {
            onOwned(item)
        }
    }
}
