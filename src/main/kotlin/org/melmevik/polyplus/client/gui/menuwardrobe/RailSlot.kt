/*
 * Describes one rail slot as a cosmetic type with an optional UI item or Mojang cape. The name
 * comes from the item first, then the cape, otherwise null.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

class RailSlot(
    val type: CosmeticType,
    val item: CosmeticUiItem?,
    val cape: MojangCape?,
) {
    val name: String?
        get() = item?.name ?: cape?.name
}
