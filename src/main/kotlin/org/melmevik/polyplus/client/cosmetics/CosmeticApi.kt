/*
 * Casts a player to PlayerCosmeticsAccess and forwards reads, equips and unequips to its cosmetic
 * equipment; the cast throws ClassCastException if the player does not implement it.
 */
package org.melmevik.polyplus.client.cosmetics

import net.minecraft.unmapped.C_23527099
import org.melmevik.polyplus.client.cosmetics.access.PlayerCosmeticsAccess
import org.melmevik.polyplus.client.cosmetics.runtime.AttachedCosmetic
import org.melmevik.polyplus.client.network.http.responses.BodySlot

object CosmeticApi {
    fun equippedSlot(player: C_23527099, slot: BodySlot): CosmeticEquipment.EquippedEntry? =
        (player as PlayerCosmeticsAccess).`polyplus$cosmeticEquipment`().get(slot)

    /**
     * Returns the Boolean that equip reports.
     */
    fun equipLocal(player: C_23527099, cosmetic: AttachedCosmetic): Boolean =
        (player as PlayerCosmeticsAccess).`polyplus$cosmeticEquipment`().equip(cosmetic)

    fun unequipSlot(player: C_23527099, slot: BodySlot): Boolean =
        (player as PlayerCosmeticsAccess).`polyplus$cosmeticEquipment`().unequip(slot)
}
