/*
 * Connects the wardrobe page's user actions to the Compose state cells that it shares with its
 * composables. Each cell is passed in as a MutableState, MutableIntState or SnapshotStateMap and
 * is read or written only through the small helpers, so every action changes the same snapshot
 * state that the UI observes. Equip and unequip requests show a pending status at once. When their
 * callback fires, the refresh key is bumped and the status is replaced with the returned message.
 * Variant picks are kept per cosmetic group, while clearing picks resets the selection, cape,
 * hover and wheel-slot cells together.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Dp
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.coloursSaving
import org.melmevik.polyplus.client.gui.wardrobe.equip
import org.melmevik.polyplus.client.gui.wardrobe.selectedVariantId
import org.melmevik.polyplus.client.gui.wardrobe.unequip
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection
import org.melmevik.polyplus.client.network.http.responses.CosmeticGroupKey
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

// Readers and writers for the remembered state cells of the wardrobe page and its content.
private fun readConsent(consentDelegate: MutableState<Boolean>) = consentDelegate.value
private fun writeConsent(consentDelegate: MutableState<Boolean>, value: Boolean) { consentDelegate.value = value }
/**
 * Returns the Dp's underlying Float rather than the Dp itself, so 200.dp reads as 200f.
 */
private fun readDrawerWidth(drawerWidthDelegate: State<Dp>) = drawerWidthDelegate.value.value
/**
 * The refresh key is a plain counter held in a MutableIntState, so it is read and written through
 * intValue.
 */
private fun readRefreshKey(refreshKeyDelegate: MutableIntState) = refreshKeyDelegate.intValue
private fun writeRefreshKey(refreshKeyDelegate: MutableIntState, value: Int) { refreshKeyDelegate.intValue = value }
private fun readStatus(statusDelegate: MutableState<String>) = statusDelegate.value
private fun writeStatus(statusDelegate: MutableState<String>, value: String) { statusDelegate.value = value }
private fun readLoadState(loadStateDelegate: MutableState<CosmeticLoadProgress.Snapshot>) = loadStateDelegate.value
private fun writeLoadState(loadStateDelegate: MutableState<CosmeticLoadProgress.Snapshot>, value: CosmeticLoadProgress.Snapshot) { loadStateDelegate.value = value }
private fun readSelected(selectedDelegate: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>) = selectedDelegate.value
private fun writeSelected(selectedDelegate: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>, value: Pair<CosmeticType, CosmeticGroupKey>?) { selectedDelegate.value = value }
private fun readSelectedCape(selectedCapeDelegate: MutableState<MojangCape?>) = selectedCapeDelegate.value
private fun writeSelectedCape(selectedCapeDelegate: MutableState<MojangCape?>, value: MojangCape?) { selectedCapeDelegate.value = value }
private fun readHovered(hoveredDelegate: MutableState<PickerEntry?>) = hoveredDelegate.value
private fun writeHovered(hoveredDelegate: MutableState<PickerEntry?>, value: PickerEntry?) { hoveredDelegate.value = value }
private fun readHoverLeft(hoverLeftDelegate: MutableState<Boolean>) = hoverLeftDelegate.value
private fun writeHoverLeft(hoverLeftDelegate: MutableState<Boolean>, value: Boolean) { hoverLeftDelegate.value = value }
private fun readOverTryBar(overTryBarDelegate: State<Boolean>) = overTryBarDelegate.value
private fun readSelection(selectionDelegate: MutableState<WardrobeSelection?>) = selectionDelegate.value
private fun writeSelection(selectionDelegate: MutableState<WardrobeSelection?>, value: WardrobeSelection?) { selectionDelegate.value = value }
private fun readWheelSlot(wheelSlotDelegate: MutableState<Int?>) = wheelSlotDelegate.value
private fun writeWheelSlot(wheelSlotDelegate: MutableState<Int?>, value: Int?) { wheelSlotDelegate.value = value }
/**
 * The history key is another integer counter, read and written through intValue in the same way as
 * the refresh key.
 */
private fun readHistoryKey(historyKeyDelegate: MutableIntState) = historyKeyDelegate.intValue
private fun writeHistoryKey(historyKeyDelegate: MutableIntState, value: Int) { historyKeyDelegate.intValue = value }
private fun readConsentCard(consentCardDelegate: MutableState<Boolean>) = consentCardDelegate.value
private fun writeConsentCard(consentCardDelegate: MutableState<Boolean>, value: Boolean) { consentCardDelegate.value = value }
private fun readAuraColor(auraColorDelegate: MutableState<Int?>) = auraColorDelegate.value
private fun writeAuraColor(auraColorDelegate: MutableState<Int?>, value: Int?) { auraColorDelegate.value = value }
private fun readLiveScene(liveSceneDelegate: MutableState<Boolean>) = liveSceneDelegate.value
private fun writeLiveScene(liveSceneDelegate: MutableState<Boolean>, value: Boolean) { liveSceneDelegate.value = value }

// Bumps the refresh key and shows the completion message.
private fun wardrobeContentCompleted(refreshKeyDelegate: MutableIntState, statusDelegate: MutableState<String>, message: String) {
    // Incrementing rather than assigning makes every completion a new value, for example 3
    // becoming 4, so state keyed on the refresh key changes even when completions repeat. The
    // status then shows the message handed to the callback.
    writeRefreshKey(refreshKeyDelegate, readRefreshKey(refreshKeyDelegate) + 1); writeStatus(statusDelegate, message)
}

/**
 * Marks the clicked item as selected first, then branches on the variant resolved from
 * variantPicks. If the item is equipped with that same variant, it is unequipped. If no variant is
 * resolved, only the status changes. Otherwise the resolved variant is equipped. For example, with
 * variant 2 equipped, resolving 2 unequips the item, while resolving 5 equips 5.
 */
private fun wardrobeContentToggle(
    variantPicks: SnapshotStateMap<CosmeticGroupKey, Int>,
    selectedDelegate: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    statusDelegate: MutableState<String>,
    refreshKeyDelegate: MutableIntState,
    item: CosmeticUiItem,
) {
    writeSelected(selectedDelegate, item.type to item.key)
    // The variant may be null, and the branches below cover that case.
    val variant = item.selectedVariantId(variantPicks)
    if (item.equipped && variant == item.equippedVariantId) {
        // Already wearing this variant: clear the selection and unequip it.
        writeSelected(selectedDelegate, null)
        writeStatus(statusDelegate, "Unequipping ${item.name}...")
        // The callback replaces the pending "Unequipping" text when the request reports back.
        unequip(item, variant) { message -> wardrobeContentCompleted(refreshKeyDelegate, statusDelegate, message) }
    } else if (variant == null) {
        // No request is sent here, and the selection written above stays set.
        writeStatus(statusDelegate, "${item.name} has no variant to equip.")
    } else {
        writeStatus(statusDelegate, "Equipping ${item.name}...")
        equip(item, variant) { message -> wardrobeContentCompleted(refreshKeyDelegate, statusDelegate, message) }
    }
}

/**
 * Stores variantId under the item's group key and selects the item, so a later toggle equips this
 * pick. A repeated pick for the same group overwrites the earlier one.
 */
private fun wardrobeContentPickVariant(
    variantPicks: SnapshotStateMap<CosmeticGroupKey, Int>,
    statusDelegate: MutableState<String>,
    selectedDelegate: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    item: CosmeticUiItem,
    variantId: Int,
) {
    // While colours are saving, the pick is refused and the previous entry in variantPicks is left
    // unchanged.
    if (coloursSaving(item)) {
        writeStatus(statusDelegate, "Your colors are still saving. Try again in a moment.")
    } else {
        variantPicks[item.key] = variantId
        writeSelected(selectedDelegate, item.type to item.key)
    }
}

/**
 * Resets every pick-related cell to its empty value: null for the selection, cape, hovered entry,
 * wardrobe selection and wheel slot, and false for hover-left. variantPicks is not touched, so
 * chosen variants survive a clear.
 */
private fun wardrobeContentClearPicks(
    selectedDelegate: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    selectedCapeDelegate: MutableState<MojangCape?>,
    hoveredDelegate: MutableState<PickerEntry?>,
    hoverLeftDelegate: MutableState<Boolean>,
    selectionDelegate: MutableState<WardrobeSelection?>,
    wheelSlotDelegate: MutableState<Int?>,
) {
    writeSelected(selectedDelegate, null); writeSelectedCape(selectedCapeDelegate, null)
    writeHovered(hoveredDelegate, null); writeHoverLeft(hoverLeftDelegate, false)
    writeSelection(selectionDelegate, null)
    writeWheelSlot(wheelSlotDelegate, null)
}

/**
 * Opens the drawer on the Slot page for the given cosmetic type.
 */
private fun wardrobeContentOpenSlot(drawer: DrawerState, type: CosmeticType) {
    drawer.open(DrawerPage.Slot(type))
}

/**
 * The snapshot is read after refreshCosmetics returns, and it replaces the stored snapshot so that
 * the page's load view redraws from it.
 */
private fun wardrobeContentRetryLoad(loadStateDelegate: MutableState<CosmeticLoadProgress.Snapshot>) {
    // Refetch the cosmetics and take a fresh load snapshot.
    PolyPlusClient.refreshCosmetics(); writeLoadState(loadStateDelegate, CosmeticLoadProgress.snapshot())
}
