/*
 * Hands one cosmetic's worn-palette refresh straight to refreshWornPalette, passing every
 * argument, including the order lookup, through unchanged.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import java.util.UUID

/** Refreshes the worn palette of one cosmetic. */
internal suspend fun reconcileWornPalette(
    id: Int,
    counterparts: PaletteCounterparts,
    account: UUID,
    look: Long,
    order: (Int) -> Long,
) {
    refreshWornPalette(id, counterparts, account, look, order)
}
