package org.melmevik.polyplus.client.gui.menuwardrobe

import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/** State and callbacks for one cosmetic picker column. */
internal class PickerModel(
    val type: CosmeticType,
    val entries: List<PickerEntry>,
    val selected: PickerEntry?,
    val target: PickerEntry?,
    val unequips: Boolean,
    val variantOf: (CosmeticUiItem) -> Int,
    val onHover: (PickerEntry, Boolean) -> Unit,
    val onPick: (PickerEntry) -> Unit,
    val onPickVariant: (CosmeticUiItem, Int) -> Unit,
    val onApply: () -> Unit,
    val onClose: () -> Unit,
    val onMarketplace: (() -> Unit)?,
    /** Optional aura choice shown with the column. */
    val aura: AuraChoice?,
    val forceToggle: Boolean,
    /** Optional informational line. */
    val note: String?,
)
