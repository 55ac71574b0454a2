/*
 * Sets the outfit library's size cap and works out the equipment left after an outfit's slot
 * changes.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import org.melmevik.polyplus.client.network.http.responses.BodySlot

/** Maximum number of outfits the library holds. */
const val LIBRARY_LIMIT = 128

/** The equipment that results from applying [changes] on top of [equipped]. */
fun outfitEquipment(equipped: Map<BodySlot, Int>, changes: Map<BodySlot, Int?>): Map<BodySlot, Int> = buildMap {
    // A null id clears the slot; any other id fills it.
    putAll(equipped)
    // Example: equipped {A=1, B=2} with changes {A=null, B=5} gives {B=5}.
    changes.forEach { (slot, id) ->
        if (id == null) remove(slot) else put(slot, id)
    }
}
