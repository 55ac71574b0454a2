package org.melmevik.polyplus.client.gui.menuwardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem

/**
 * One picker's state plus its callbacks; status defaults to null and picksToWheel to false.
 */
internal class PickerModel(
    val type: CosmeticType,
    val entries: List<PickerEntry>,
    /** The entry to render as "current". */
    val selected: PickerEntry?,
    val target: PickerEntry?,
    val unequips: Boolean,
    val variantOf: (CosmeticUiItem) -> Int?,
    val onHover: (PickerEntry, Boolean) -> Unit,
    val onPick: (PickerEntry) -> Unit,
    val onPickVariant: (CosmeticUiItem, Int) -> Unit,
    val onApply: () -> Unit,
    val onClose: () -> Unit,
    val onMarketplace: (() -> Unit)?,
    val aura: AuraChoice?,
    val forceToggle: Boolean,
    val note: String?,
    val status: String? = null,
    /** When set, the entry under the wheel cursor is highlighted as well. */
    val picksToWheel: Boolean = false,
)
