/*
 * Wraps the wardrobe shell's Compose state holders in plain read and write functions and builds
 * the shell's user actions on top of them. Each action writes a fixed group of holders in a set
 * order, so one click or tab change updates every related flag at once. Refreshing and scrolling
 * launch coroutines on a caller-supplied scope and return before that work finishes. Clicking an
 * item takes one of two paths, depending on wheel mode and the item's type.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import org.melmevik.polyplus.client.network.http.responses.DiscoveredBonus

// State accessors and callbacks used by the wardrobe shell's cosmetic grid, section tabs, wheel and cart.

private fun readStoreReloadKey(storeReloadKey: MutableIntState): Int = storeReloadKey.intValue

/**
 * Only refreshSection writes this key here, always adding one per call; for example, 3 becomes 4.
 */
private fun writeStoreReloadKey(storeReloadKey: MutableIntState, value: Int) { storeReloadKey.intValue = value }

private fun readSection(section: MutableState<WardrobeSection>): WardrobeSection = section.value

private fun writeSection(section: MutableState<WardrobeSection>, value: WardrobeSection) { section.value = value }

private fun readSort(sort: MutableState<WardrobeSort>): WardrobeSort = sort.value

private fun writeSort(sort: MutableState<WardrobeSort>, value: WardrobeSort) { sort.value = value }

private fun readSelection(selection: MutableState<WardrobeSelection>): WardrobeSelection = selection.value

private fun writeSelection(selection: MutableState<WardrobeSelection>, value: WardrobeSelection) { selection.value = value }

private fun readPreviewRequest(previewRequest: MutableIntState): Int = previewRequest.intValue

private fun writePreviewRequest(previewRequest: MutableIntState, value: Int) { previewRequest.intValue = value }

private fun readShowCart(showCart: MutableState<Boolean>): Boolean = showCart.value

private fun writeShowCart(showCart: MutableState<Boolean>, value: Boolean) { showCart.value = value }

private fun readShowHistory(showHistory: MutableState<Boolean>): Boolean = showHistory.value

private fun writeShowHistory(showHistory: MutableState<Boolean>, value: Boolean) { showHistory.value = value }

private fun readShowRedeem(showRedeem: MutableState<Boolean>): Boolean = showRedeem.value

private fun writeShowRedeem(showRedeem: MutableState<Boolean>, value: Boolean) { showRedeem.value = value }

private fun readAddingSkin(addingSkin: MutableState<Boolean>): Boolean = addingSkin.value

private fun writeAddingSkin(addingSkin: MutableState<Boolean>, value: Boolean) { addingSkin.value = value }

private fun readWheelMode(wheelMode: MutableState<Boolean>): Boolean = wheelMode.value

private fun writeWheelMode(wheelMode: MutableState<Boolean>, value: Boolean) { wheelMode.value = value }

private fun readWheelSlot(wheelSlot: MutableState<Int?>): Int? = wheelSlot.value

/**
 * Passing null clears the chosen slot. addItemToWheel does this after each add, so a slot is used
 * by a single add.
 */
private fun writeWheelSlot(wheelSlot: MutableState<Int?>, value: Int?) { wheelSlot.value = value }

private fun readReturnPoint(returnPoint: MutableState<WardrobeReturnPoint>): WardrobeReturnPoint = returnPoint.value

private fun writeReturnPoint(returnPoint: MutableState<WardrobeReturnPoint>, value: WardrobeReturnPoint) { returnPoint.value = value }

private fun readPendingScroll(pendingScroll: MutableState<Pair<Int, Int>?>): Pair<Int, Int>? = pendingScroll.value

private fun writePendingScroll(pendingScroll: MutableState<Pair<Int, Int>?>, value: Pair<Int, Int>?) { pendingScroll.value = value }

private fun readDiscovered(discovered: State<List<DiscoveredBonus>>): List<DiscoveredBonus> = discovered.value

private fun readActiveAnchor(activeAnchor: State<Int?>): Int? = activeAnchor.value

private fun readActiveAnchorLabel(activeAnchorLabel: State<String?>): String? = activeAnchorLabel.value

private fun readShowBack(showBack: MutableState<Boolean>): Boolean = showBack.value

private fun writeShowBack(showBack: MutableState<Boolean>, value: Boolean) { showBack.value = value }

private fun readRotationResets(rotationResets: MutableIntState): Int = rotationResets.intValue

private fun writeRotationResets(rotationResets: MutableIntState, value: Int) { rotationResets.intValue = value }

private fun readStatus(status: MutableState<String?>): String? = status.value

private fun writeStatus(status: MutableState<String?>, value: String?) { status.value = value }

/**
 * The slot is read before it is cleared. Swapping the two calls would always pass null to
 * addEmoteToWheel.
 */
private fun addItemToWheel(onStatus: (String) -> Unit, wheelSlot: MutableState<Int?>, item: CosmeticUiItem) {
    addEmoteToWheel(item, readWheelSlot(wheelSlot), onStatus)
    writeWheelSlot(wheelSlot, null)
}

/**
 * Switching sections also closes the history view and the skin-adding view, so neither carries
 * over into the new section. The cart flag and the current selection are left as they are.
 */
private fun selectSection(section: MutableState<WardrobeSection>, showHistory: MutableState<Boolean>, addingSkin: MutableState<Boolean>, it: WardrobeSection) {
    writeSection(section, it)
    writeShowHistory(showHistory, false)
    writeAddingSkin(addingSkin, false)
}

/**
 * scrollToItem suspends, so it runs in a coroutine on the given scope. The call returns at once,
 * and the scroll happens later. If the scope is already cancelled, no scroll takes place.
 */
private fun scrollToIndex(scope: CoroutineScope, gridState: LazyGridState, index: Int) { scope.launch { gridState.scrollToItem(index) } }

/**
 * onRefresh runs first, then the reload key goes up by one. After that, at most one account
 * refresh starts, because the section holds a single value. Sections other than Outfits and Skins
 * get only the callback and the key bump. Without polyPlusAvailable, no account refresh is
 * launched.
 */
private fun refreshSection(onRefresh: () -> Unit, polyPlusAvailable: Boolean, scope: CoroutineScope, storeReloadKey: MutableIntState, section: MutableState<WardrobeSection>) {
    onRefresh()
    writeStoreReloadKey(storeReloadKey, readStoreReloadKey(storeReloadKey) + 1)
    // The section is read when refreshSection is called. The launched refresh is not awaited, so
    // it may finish after this function returns.
    if (polyPlusAvailable && readSection(section) == WardrobeSection.Outfits) scope.launch { org.melmevik.polyplus.client.polyplus.PolyPlusAccount.refreshOutfits() }
    if (polyPlusAvailable && readSection(section) == WardrobeSection.Skins) scope.launch { org.melmevik.polyplus.client.polyplus.PolyPlusAccount.refreshSkins() }
}

// First cover found among the item's variants, or null if none has one.
private fun findCoverForItem(coverByVariant: Map<Int?, Int>, item: CosmeticUiItem): Int? = item.variants.firstNotNullOfOrNull { coverByVariant[it.id] }

/**
 * An emote clicked in wheel mode goes to the wheel, and the selection, cart and equipped items
 * stay untouched. Any other click selects the item as owned, hides the cart and then equips it.
 * For example, in wheel mode a hat click still equips the hat.
 */
private fun clickItem(addToWheel: (CosmeticUiItem) -> Unit, onEquip: (CosmeticUiItem) -> Unit, wheelMode: MutableState<Boolean>, selection: MutableState<WardrobeSelection>, showCart: MutableState<Boolean>, item: CosmeticUiItem) {
    if (readWheelMode(wheelMode) && item.type == CosmeticType.Emote) {
        addToWheel(item)
    } else {
        writeSelection(selection, WardrobeSelection.Owned(item.key, item.type))
        writeShowCart(showCart, false)
        onEquip(item)
    }
}
