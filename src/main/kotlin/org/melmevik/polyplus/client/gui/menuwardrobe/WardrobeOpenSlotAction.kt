/*
 * Turns a chosen cosmetic type into a call to openSlot with the drawer state held here.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticType

internal class WardrobeOpenSlotAction(
    private val drawer: DrawerState,
) : (CosmeticType) -> Unit {
    override operator fun invoke(type: CosmeticType) {
        openSlot(drawer,
            type)
    }
}
