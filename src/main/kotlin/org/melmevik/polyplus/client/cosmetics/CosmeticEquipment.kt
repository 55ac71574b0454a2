package org.melmevik.polyplus.client.cosmetics

import org.melmevik.polyplus.client.network.http.responses.BodySlot

/** What a player wears: the cosmetic id in each slot. */
class CosmeticEquipment(val equipped: Map<BodySlot, Int> = emptyMap()) {
    fun ids(): Collection<Int> = equipped.values

    /** The worn ids, as the lobby reads them. */
    val values: Collection<Int> get() = equipped.values

    val cape: Int? get() = equipped[BodySlot.Cape]
}
