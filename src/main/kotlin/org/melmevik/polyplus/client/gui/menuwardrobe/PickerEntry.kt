package org.melmevik.polyplus.client.gui.menuwardrobe

import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem

/** One selectable entry in a cosmetic picker column. */
class PickerEntry(
    val key: String,
    val name: String,
    val equipped: Boolean,
    /** Backing cosmetic item, if any. */
    val item: CosmeticUiItem?,
    /** Backing Mojang cape, if any. */
    val cape: MojangCape?,
)
