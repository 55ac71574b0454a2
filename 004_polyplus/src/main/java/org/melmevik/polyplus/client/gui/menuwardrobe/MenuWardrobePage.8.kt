package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.Pair
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticType
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.addEmoteToWheel
import org.melmevik.polyplus.client.gui.wardrobe.selectAuraColor
import org.melmevik.polyplus.client.gui.wardrobe.selectedVariantId
import org.melmevik.polyplus.client.gui.wardrobe.toggleMojangCape
import org.melmevik.polyplus.client.gui.wardrobe.unequip
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Callbacks for the cosmetic picker: variant lookup, hover tracking,
 * picking, toggling and aura colour selection.
 */
private fun pickerVariantId(
    variantPicks: SnapshotStateMap<String, Int>,
    item: CosmeticUiItem
): Int? = selectedVariantId(item, variantPicks)

private fun pickerHover(
    hovered: MutableState<PickerEntry?>,
    entry: PickerEntry,
    over: Boolean
) {
    // Clears only if this entry still owns the hover, so a late leave event from one entry cannot
    // wipe a newer entry's hover.
    if (over) setHovered(hovered, entry)
    else if (getHovered(hovered)?.key == entry.key) setHovered(hovered, null)
}

private fun pickerPick(
    wheelPicking: Boolean,
    wheelSlot: MutableState<Int?>,
    status: MutableState<String>,
    selected: MutableState<Pair<CosmeticType, Int>?>,
    selectedCape: MutableState<MojangCape?>,
    entry: PickerEntry
) {
    val item = entry.item
    // Entries without an item, such as capes, fall through to normal selection even while picking
    // for the wheel.
    if (wheelPicking && item != null) {
        addEmoteToWheel(item, getWheelSlot(wheelSlot)) { setStatus(status, it) }
        // Resets the slot so the next pick selects normally.
        setWheelSlot(wheelSlot, null)
    } else {
        // A null item clears the selection.
        setSelected(selected, item?.let { it.type to it.groupId })
        setSelectedCape(selectedCape, entry.cape)
    }
}

private fun pickerToggle(
    targetItem: CosmeticUiItem?,
    target: PickerEntry?,
    variantPicks: SnapshotStateMap<String, Int>,
    selected: MutableState<Pair<CosmeticType, Int>?>,
    status: MutableState<String>,
    refreshKey: MutableIntState,
    selectedCape: MutableState<MojangCape?>
) {
    // An entry with both an item and a cape toggles both.
    if (targetItem != null) toggleItem(variantPicks, selected, status, refreshKey, targetItem)
    target?.cape?.let {
        setSelectedCape(selectedCape, null)
        toggleMojangCape(it) { setStatus(status, it) }
    }
}

private fun pickerAuraColor(auraColor: MutableState<Int?>, color: Int) {
    // Also sets the local player's particle colour, without a status message.
    setAuraColor(auraColor, color)
    val uuid = ClientPlatform.localPlayerUuid()
    CosmeticCatalog.setParticleColor(uuid, color)
}

private fun pickerAuraSelect(
    auraColor: MutableState<Int?>,
    status: MutableState<String>,
    color: Int?
) {
    setAuraColor(auraColor, color)
    selectAuraColor(color) { setStatus(status, it) }
}

// Slots of a rail group, flattened into the wearing list.
private fun wearingSlots(group: RailGroup): List<RailSlot> = group.slots

private fun wearingUnequip(
    item: CosmeticUiItem,
    selected: MutableState<Pair<CosmeticType, Int>?>,
    status: MutableState<String>,
    refreshKey: MutableIntState
) {
    // Clears the selection before the unequip request is sent.
    setSelected(selected, null)
    setStatus(status, "Unequipping ${item.name}...")
    // The refresh key is bumped only once the callback reports a result.
    unequip(item, item.equippedVariantId) { message ->
        refreshKey.intValue++
        setStatus(status, message)
    }
}

private fun wearingCape(
    cape: MojangCape,
    selectedCape: MutableState<MojangCape?>,
    status: MutableState<String>
) {
    setSelectedCape(selectedCape, null)
    toggleMojangCape(cape) { setStatus(status, it) }
}
