package org.melmevik.polyplus.client.gui.menuwardrobe

import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem

/** One row/tile in the picker. */
internal class PickerEntry(
    val key: String,
    val name: String,
    /** Whether the cosmetic is currently equipped. */
    val equipped: Boolean,
    /** `null` for the "None" entry. */
    val item: CosmeticUiItem?,
)
