package org.melmevik.polyplus.client.cosmetics.access

import org.melmevik.polyplus.client.cosmetics.CosmeticEquipment

/** What a client player wears; MixinAbstractClientPlayer gives every client player its equipment. */
interface PlayerCosmeticsAccess {
    fun `polyplus$cosmeticEquipment`(): CosmeticEquipment
}
