package org.melmevik.polyplus.client.gui.menuwardrobe

import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/** Everything the picker needs, resolved by the caller (lists + local equipped flags). */
internal class PickerModel(
    val type: CosmeticType,
    val entries: List<PickerEntry>,
    val selected: PickerEntry?,
    val target: PickerEntry?,
    val unequips: Boolean,
    /** A cosmetic's variant index. */
    val variantOf: (CosmeticUiItem) -> Int,
    val onHover: (PickerEntry, Boolean) -> Unit,
    val onPick: (PickerEntry) -> Unit,
    /** Picks a [CosmeticUiItem] with the given variant. */
    val onPickVariant: (CosmeticUiItem, Int) -> Unit,
    val onApply: () -> Unit,
    val onClose: () -> Unit,
    /** Opens this picker's cosmetics in the Marketplace, or `null` to hide the shortcut. */
    val onMarketplace: (() -> Unit)?,
    /** Equipped-aura readout for the cosmetics list, or `null` to hide it. */
    val aura: AuraChoice?,
    val status: String? = null,
    /** When set, the tile at the cursor is highlighted as well as the selected one. */
    val picksToWheel: Boolean = false,
    /** Reports a [status] message for the picker. */
    val onStatus: (String) -> Unit = {},
)
