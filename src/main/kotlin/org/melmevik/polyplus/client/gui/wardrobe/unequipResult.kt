/*
 * Routes a wardrobe unequip to the narrowest fitting CosmeticService clear: the emote, one side
 * slot, or every slot holding the group.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticService
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/**
 * Unequips this item. Emotes are cleared; a sided variant whose side the group wears clears just that
 * slot; otherwise every locally equipped slot holding one of the group's cosmetics is cleared.
 * [variantId] is the variant whose row is being unequipped.
 */
suspend fun CosmeticUiItem.unequipResult(variantId: Int?): Result<Unit> {
    val ui = variant(variantId)
    // A null or unknown variantId leaves side null, which skips the single-slot path.
    val side = ui?.side
    if (type == CosmeticType.Emote) return CosmeticService.clearEmote()
    // Explicit sided variants should only remove the slot being unequipped, not every slot this
    // Cosmetic occupies across siblings.
    if (side != null && side in wornGroupSlots(this)) return CosmeticService.clearSlot(side)
    // Collects every variant id of the group with this key, plus equippedCosmeticId if it is set.
    // A missing group leaves only that id.
    val groupIds = CosmeticCatalog.cosmeticGroupViews()
        .firstOrNull { it.key == key }?.variants?.mapTo(HashSet()) { it.id }.orEmpty() +
        listOfNotNull(equippedCosmeticId)
    // Keeps only the slot keys whose equipped value belongs to the group.
    val slots = CosmeticCatalog.localEquipped().equipped.entries
        .filter { it.value in groupIds }
        .map { it.key }
    return CosmeticService.clearSlots(slots)
}
