package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.Pair
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection
import org.melmevik.polyplus.client.gui.wardrobe.equip
import org.melmevik.polyplus.client.gui.wardrobe.selectedVariantId
import org.melmevik.polyplus.client.gui.wardrobe.unequip
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

fun completed(refreshKey: MutableIntState, status: MutableState<String?>, message: String) {
    // Incrementing, rather than setting a fixed value, makes every completion produce a new key,
    // so anything keyed on it reloads even after repeated actions.
    refreshKey.intValue = refreshKey.intValue + 1
    status.value = message
}

fun toggle(
    variantPicks: SnapshotStateMap<Int, Int>,
    selected: MutableState<Pair<CosmeticType, Int>?>,
    status: MutableState<String?>,
    refreshKey: MutableIntState,
    item: CosmeticUiItem,
) {
    // The item is marked selected before branching, so it stays highlighted while equipping or
    // reporting a missing variant.
    selected.value = item.type to item.groupId
    val variantId = selectedVariantId(item, variantPicks)
    // Clicking the variant that is already worn takes it off again
    if (item.equipped && variantId == item.equippedVariantId) {
        // Unequipping drops the selection.
        selected.value = null
        status.value = "Unequipping ${item.name}..."
        unequip(item, variantId) { message -> completed(refreshKey, status, message) }
    } else if (variantId == null) {
        status.value = "${item.name} has no variant to equip."
    } else {
        status.value = "Equipping ${item.name}..."
        equip(item, variantId) { message -> completed(refreshKey, status, message) }
    }
}

fun pickVariant(
    variantPicks: SnapshotStateMap<Int, Int>,
    selected: MutableState<Pair<CosmeticType, Int>?>,
    item: CosmeticUiItem,
    variantId: Int,
) {
    // Picks are keyed by group, so a new pick replaces the earlier one for that group; this only
    // changes the choice and does not equip it.
    variantPicks[item.groupId] = variantId
    selected.value = item.type to item.groupId
}

fun clearPicks(
    selected: MutableState<Pair<CosmeticType, Int>?>,
    selectedCape: MutableState<MojangCape?>,
    hovered: MutableState<PickerEntry?>,
    selection: MutableState<WardrobeSelection?>,
    wheelSlot: MutableState<Int?>,
) {
    selected.value = null
    selectedCape.value = null
    hovered.value = null
    selection.value = null
    wheelSlot.value = null
}

fun openSlot(drawer: DrawerState, type: CosmeticType) {
    drawer.open(DrawerPage.Slot(type))
}

fun retryLoad(loadState: MutableState<CosmeticLoadProgress.Snapshot?>) {
    PolyPlusClient.refreshCosmetics()
    // Progress is read after the refresh starts.
    loadState.value = CosmeticLoadProgress.snapshot()
}
