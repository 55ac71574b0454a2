/*
 * Event handlers for a wardrobe menu page that write to Compose state holders owned by the caller,
 * so the page recomposes. Hover and pick handlers track the picker tile under the pointer and
 * either select a cosmetic or add an emote to the wheel. Aura swatches preview a colour in-world
 * on hover and persist it on click. Unequipping clears the selection, then bumps a refresh key
 * from the callback.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.addEmoteToWheel
import org.melmevik.polyplus.client.gui.wardrobe.selectAuraColor
import org.melmevik.polyplus.client.gui.wardrobe.selectedVariantId
import org.melmevik.polyplus.client.gui.wardrobe.unequip
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Resolves the variant id currently picked for [it]. */
private fun variantIdFor(variantPicks: SnapshotStateMap<String, Int>, it: CosmeticUiItem): Int? =
    selectedVariantId(it, variantPicks)

/** Tracks which picker entry is hovered and whether the pointer has left it. */
private fun onPickerHover(
    hovered: MutableState<PickerEntry?>,
    hoverLeft: MutableState<Boolean>,
    entry: PickerEntry,
    over: Boolean,
) {
    if (over) {
        hovered.value = entry
        hoverLeft.value = false
    } else if (hovered.value?.key == entry.key) {
        // Only the entry currently held as hovered is marked as left, so a late exit from an older
        // tile does not cancel a newer hover.
        hoverLeft.value = true
    }
}

/** Tile pick → select (details panel), or add to the open Emotes Wheel. */
private fun onPickerPick(
    wheelPicking: Boolean,
    wheelSlot: MutableState<Int?>,
    status: MutableState<String>,
    selected: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    entry: PickerEntry,
) {
    val item = entry.item
    if (wheelPicking && item != null) {
        addEmoteToWheel(item, wheelSlot.value) { status.value = it }
        // Resets the target slot once the emote has been handed to addEmoteToWheel.
        wheelSlot.value = null
    } else {
        // An entry with no item sets the selection to null.
        selected.value = item?.let { it.type to it.key }
    }
}

/** Hovering a swatch — preview the aura colour in-world. */
private fun onAuraPreview(auraColor: MutableState<Int?>, color: Int) {
    auraColor.value = color
    CosmeticCatalog.previewParticleColor(ClientPlatform.localPlayerUuid(), color)
}

/** Clicking a swatch — persist the aura colour. */
private fun onAuraPick(status: MutableState<String>, auraColor: MutableState<Int?>, color: Int?) {
    // auraColor changes only when selectAuraColor returns true; a null colour is passed on as
    // given.
    if (selectAuraColor(color) { status.value = it }) auraColor.value = color
}

/** Shows a status message reported by the picker. */
private fun onPickerStatus(status: MutableState<String>, it: String) {
    status.value = it
}

private fun railSlots(it: RailGroup): Iterable<*> = it.slots

/** Unequips the cosmetic, clears the selection and refreshes the Wearing tab. */
private fun onUnequip(
    item: CosmeticUiItem,
    selected: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    status: MutableState<String>,
    refreshKey: MutableIntState,
) {
    selected.value = null
    status.value = "Unequipping ${item.name}..."
    unequip(item, item.equippedVariantId) {
        // Runs in the callback given to unequip, where the refresh key is bumped and the status is
        // cleared.
        refreshKey.intValue++
        status.value = ""
    }
}
