/*
 * Binds a drawer to openSlot, giving a callback that takes only the slot.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/** Opens [drawer] on the given slot. */
internal class WardrobeOpenSlotAction(private val drawer: DrawerState) : (CosmeticType) -> Unit {
    override fun invoke(slot: CosmeticType) = openSlot(drawer, slot)
}
