package org.melmevik.polyplus.client.cosmetics

import org.melmevik.polyplus.client.cosmetics.runtime.AttachedCosmetic
import org.melmevik.polyplus.client.network.http.responses.BodySlot

/**
 * What a player wears: the cosmetic id in each slot, as the backend names it, and the parsed
 * cosmetics put on a player in the game, slot by slot, which the renderer draws.
 */
class CosmeticEquipment(val equipped: Map<BodySlot, Int> = emptyMap()) {
    fun ids(): Collection<Int> = equipped.values

    /** The worn ids, as the lobby reads them. */
    val values: Collection<Int> get() = equipped.values

    val cape: Int? get() = equipped[BodySlot.Cape]

    private val worn = LinkedHashMap<BodySlot, EquippedEntry>()

    /** One worn cosmetic and when it was put on (its animation runs from then). */
    class EquippedEntry(val cosmetic: AttachedCosmetic, val startTimeMs: Long = System.currentTimeMillis())

    /** The worn cosmetics, in the order they were put on. */
    fun equipped(): List<EquippedEntry> = worn.values.toList()

    operator fun get(slot: BodySlot): EquippedEntry? = worn[slot]

    /** Puts [cosmetic] on, in place of whatever its slot held; whether the slot held another one before. */
    fun equip(cosmetic: AttachedCosmetic): Boolean = worn.put(cosmetic.slot, EquippedEntry(cosmetic))?.cosmetic !== cosmetic

    /** Takes off what [slot] holds; whether it held anything. */
    fun unequip(slot: BodySlot): Boolean = worn.remove(slot) != null
}
