/*
 * Routes a wardrobe equip to the matching CosmeticService call, based on the item type and whether
 * the chosen variant is sided.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.CosmeticService
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/**
 * Equips variant [variantId] of this item. Emotes go through the emote equip, sided variants equip
 * their pieces over the slots the group wears, anything else is equipped as a whole. [ticket] is
 * passed along with the equip.
 */
suspend fun CosmeticUiItem.equipResult(variantId: Int, ticket: Long): Result<Unit> {
    val variant = variant(variantId)
    // Emotes return before sidedness is checked, so ticket is unused for them.
    if (type == CosmeticType.Emote) return CosmeticService.equipEmote(variantId)
    // An unknown variantId yields null and falls through to the whole-item equip.
    return if (variant != null && variant.sided) CosmeticService.equipPieces(variant.pieces, wornGroupSlots(this), ticket)
    else CosmeticService.equip(variantId, colourTicket = ticket)
}
