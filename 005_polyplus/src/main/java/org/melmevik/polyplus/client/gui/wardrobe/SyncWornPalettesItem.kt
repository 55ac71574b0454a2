/*
 * Passes one id, its counterparts, account, look and order function unchanged to
 * refreshWornPalette.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import java.util.UUID

suspend fun syncWornPalettesItem(
    id: Int,
    counterparts: PaletteCounterparts,
    account: UUID,
    look: Long,
    order: (Int) -> Long,
) {
    refreshWornPalette(id, counterparts, account, look, order)
}
