/*
 * Holds the wardrobe menu page's state helpers and actions, which act on Compose state holders
 * passed in by the caller rather than owning any state. The get and set pairs read and write those
 * holders. The actions combine them: toggle and pickVariant handle equipping, and openSlot,
 * openView and closePanels switch panels. All three panel actions finish with clearPicks, so
 * switching panels always drops the current item, cape, hover, selection and wheel slot. Equip and
 * unequip results come back through completed, which bumps refreshKey and shows the returned
 * message.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.equip
import org.melmevik.polyplus.client.gui.wardrobe.selectedVariantId
import org.melmevik.polyplus.client.gui.wardrobe.unequip
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/**
 * Each get and set pair reads or writes the value of one state holder, so writes reach any Compose
 * reader of that holder through the snapshot system.
 */
private fun getConsent(consent: MutableState<Boolean>): Boolean {
    return consent.value
}

private fun setConsent(consent: MutableState<Boolean>, z: Boolean) {
    consent.value = z
}

/**
 * In this file only completed writes refreshKey, adding one for each finished equip or unequip, so
 * readers keyed on it can reload.
 */
private fun getRefreshKey(refreshKey: MutableIntState): Int {
    return refreshKey.intValue
}

private fun setRefreshKey(refreshKey: MutableIntState, i: Int) {
    refreshKey.intValue = i
}

private fun getStatus(status: MutableState<String>): String {
    return status.value
}

private fun setStatus(status: MutableState<String>, s: String) {
    status.value = s
}

private fun getLoadState(loadState: MutableState<CosmeticLoadProgress.Snapshot>): CosmeticLoadProgress.Snapshot {
    return loadState.value
}

private fun setLoadState(loadState: MutableState<CosmeticLoadProgress.Snapshot>, snapshot: CosmeticLoadProgress.Snapshot) {
    loadState.value = snapshot
}

private fun getPickerType(pickerType: MutableState<CosmeticType?>): CosmeticType? {
    return pickerType.value
}

private fun setPickerType(pickerType: MutableState<CosmeticType?>, type: CosmeticType?) {
    pickerType.value = type
}

private fun getSelected(selected: MutableState<Pair<CosmeticType, Int>?>): Pair<CosmeticType, Int>? {
    return selected.value
}

private fun setSelected(selected: MutableState<Pair<CosmeticType, Int>?>, pair: Pair<CosmeticType, Int>?) {
    selected.value = pair
}

private fun getSelectedCape(selectedCape: MutableState<MojangCape?>): MojangCape? {
    return selectedCape.value
}

private fun setSelectedCape(selectedCape: MutableState<MojangCape?>, cape: MojangCape?) {
    selectedCape.value = cape
}

private fun getHovered(hovered: MutableState<PickerEntry?>): PickerEntry? {
    return hovered.value
}

private fun setHovered(hovered: MutableState<PickerEntry?>, entry: PickerEntry?) {
    hovered.value = entry
}

private fun getView(view: MutableState<WardrobeView?>): WardrobeView? {
    return view.value
}

private fun setView(view: MutableState<WardrobeView?>, next: WardrobeView?) {
    view.value = next
}

private fun getSelection(selection: MutableState<WardrobeSelection?>): WardrobeSelection? {
    return selection.value
}

private fun setSelection(selection: MutableState<WardrobeSelection?>, value: WardrobeSelection?) {
    selection.value = value
}

private fun getWheelSlot(wheelSlot: MutableState<Int?>): Int? {
    return wheelSlot.value
}

private fun setWheelSlot(wheelSlot: MutableState<Int?>, integer: Int?) {
    wheelSlot.value = integer
}

private fun getHistoryKey(historyKey: MutableIntState): Int {
    return historyKey.intValue
}

private fun setHistoryKey(historyKey: MutableIntState, i: Int) {
    historyKey.intValue = i
}

private fun getConsentCard(consentCard: MutableState<Boolean>): Boolean {
    return consentCard.value
}

private fun setConsentCard(consentCard: MutableState<Boolean>, z: Boolean) {
    consentCard.value = z
}

private fun getAuraColor(auraColor: MutableState<Int?>): Int? {
    return auraColor.value
}

private fun setAuraColor(auraColor: MutableState<Int?>, integer: Int?) {
    auraColor.value = integer
}

private fun getLiveScene(liveScene: MutableState<Boolean>): Boolean {
    return liveScene.value
}

private fun setLiveScene(liveScene: MutableState<Boolean>, z: Boolean) {
    liveScene.value = z
}

/**
 * Runs as the callback of equip and unequip. For example, refreshKey 4 becomes 5, then the status
 * shows the message passed back.
 */
private fun completed(refreshKey: MutableIntState, status: MutableState<String>, message: String) {
    setRefreshKey(refreshKey, getRefreshKey(refreshKey) + 1)
    setStatus(status, message)
}

private fun toggle(
    variantPicks: SnapshotStateMap<Int, Int>,
    selected: MutableState<Pair<CosmeticType, Int>?>,
    status: MutableState<String>,
    refreshKey: MutableIntState,
    item: CosmeticUiItem
) {
    // The item is selected before any branch, so it stays highlighted even when it has no variant
    // to equip.
    setSelected(selected, item.type to item.groupId)
    // The variant comes from variantPicks, keyed by the item's groupId, and can be null.
    val variant = selectedVariantId(item, variantPicks)
    // Unequip only when the picked variant is the one already worn. If the item is equipped with
    // variant 7 but 9 is picked, this is false, so the else branch equips 9 instead.
    if (item.equipped && variant == item.equippedVariantId) {
        // After an unequip the selection is cleared again, undoing the selection made just above.
        setSelected(selected, null)
        setStatus(status, "Unequipping ${item.name}...")
        unequip(item, variant) { msg -> completed(refreshKey, status, msg) }
    } else if (variant == null) {
        // A null variant only sets a status message, and neither equip nor unequip is called.
        setStatus(status, "${item.name} has no variant to equip.")
    } else {
        setStatus(status, "Equipping ${item.name}...")
        equip(item, variant) { msg -> completed(refreshKey, status, msg) }
    }
}

private fun pickVariant(
    variantPicks: SnapshotStateMap<Int, Int>,
    selected: MutableState<Pair<CosmeticType, Int>?>,
    item: CosmeticUiItem,
    variantId: Int
) {
    // This overwrites any earlier pick for the same groupId and does not equip anything. Equipping
    // waits for toggle.
    variantPicks[item.groupId] = variantId
    // Selecting a variant selects the item too.
    setSelected(selected, item.type to item.groupId)
}

private fun clearPicks(
    selected: MutableState<Pair<CosmeticType, Int>?>,
    selectedCape: MutableState<MojangCape?>,
    hovered: MutableState<PickerEntry?>,
    selection: MutableState<WardrobeSelection?>,
    wheelSlot: MutableState<Int?>
) {
    // pickerType and view are not reset here, so each caller sets them before calling this.
    setSelected(selected, null)
    setSelectedCape(selectedCape, null)
    setHovered(hovered, null)
    setSelection(selection, null)
    setWheelSlot(wheelSlot, null)
}

internal fun openSlot(
    pickerType: MutableState<CosmeticType?>,
    view: MutableState<WardrobeView?>,
    selected: MutableState<Pair<CosmeticType, Int>?>,
    selectedCape: MutableState<MojangCape?>,
    hovered: MutableState<PickerEntry?>,
    selection: MutableState<WardrobeSelection?>,
    wheelSlot: MutableState<Int?>,
    type: CosmeticType
) {
    // Reopening the same type closes the picker. With Hat open, asking for Hat gives null, while
    // asking for Cape gives Cape.
    setPickerType(pickerType, if (getPickerType(pickerType) == type) null else type)
    // The view is cleared so a slot picker and a view panel are never open together.
    setView(view, null)
    clearPicks(selected, selectedCape, hovered, selection, wheelSlot)
}

internal fun openView(
    view: MutableState<WardrobeView?>,
    pickerType: MutableState<CosmeticType?>,
    selected: MutableState<Pair<CosmeticType, Int>?>,
    selectedCape: MutableState<MojangCape?>,
    hovered: MutableState<PickerEntry?>,
    selection: MutableState<WardrobeSelection?>,
    wheelSlot: MutableState<Int?>,
    next: WardrobeView
) {
    // Choosing the view that is already open closes it and leaves view null.
    setView(view, if (next != getView(view)) next else null)
    // This reads view after the write above, so opening Wheel sets the Emote picker, while closing
    // Wheel or opening any other view clears the picker type.
    setPickerType(pickerType, if (getView(view) == WardrobeView.Wheel) CosmeticType.Emote else null)
    clearPicks(selected, selectedCape, hovered, selection, wheelSlot)
}

internal fun closePanels(
    view: MutableState<WardrobeView?>,
    pickerType: MutableState<CosmeticType?>,
    selected: MutableState<Pair<CosmeticType, Int>?>,
    selectedCape: MutableState<MojangCape?>,
    hovered: MutableState<PickerEntry?>,
    selection: MutableState<WardrobeSelection?>,
    wheelSlot: MutableState<Int?>
) {
    // Both panels close at once, unlike openSlot and openView, which toggle one of them.
    setView(view, null)
    setPickerType(pickerType, null)
    clearPicks(selected, selectedCape, hovered, selection, wheelSlot)
}

/**
 * In this function loadState takes a single reading right after the restart. Any later progress
 * has to be written to loadState elsewhere.
 */
internal fun retryLoad(loadState: MutableState<CosmeticLoadProgress.Snapshot>) {
    // Restart the load and re-read its progress right away.
    PolyPlusClient.refreshCosmetics(); loadState.value = CosmeticLoadProgress.snapshot()
}
