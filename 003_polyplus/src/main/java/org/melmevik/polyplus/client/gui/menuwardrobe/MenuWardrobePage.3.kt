/*
 * Builds the wardrobe's refresh action and the picker model for one cosmetic type from Compose
 * state holders. refresh retries the cosmetic load, launches a Mojang cape refresh on
 * PolyPlusClient.SCOPE, and reloads the library for the current view only when online. It then
 * bumps two integer keys and sets a status line. pickerModel merges Mojang capes and owned items
 * into entries, decides which entry is selected and which is the apply target, and wraps the
 * shared state holders in callbacks for PickerModel.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.SkinLibrary
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection
import org.melmevik.polyplus.client.gui.wardrobe.selectedVariantId
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

internal fun refresh(
    online: Boolean,
    loadState: MutableState<CosmeticLoadProgress.Snapshot>,
    viewState: MutableState<WardrobeView>,
    refreshKeyState: MutableIntState,
    historyKeyState: MutableIntState,
    statusState: MutableState<String>,
) {
    retryLoad(loadState)
    // The cape refresh is launched whether or not the client is online; launch returns at once, so
    // this function never waits for any refresh.
    PolyPlusClient.SCOPE.launch { MojangCapeService.refresh() }
    // Both checks read the same view, so at most one library refresh starts per call, and views
    // other than Outfits and Skins start none.
    if (online && currentView(viewState) == WardrobeView.Outfits) PolyPlusClient.SCOPE.launch { OutfitLibrary.refresh() }
    if (online && currentView(viewState) == WardrobeView.Skins) {
        // Skins are refreshed first, then outfits, in the same coroutine
        PolyPlusClient.SCOPE.launch {
            SkinLibrary.refresh()
            OutfitLibrary.refresh()
        }
    }
    // Each key rises by exactly one per call, for example 4 becomes 5, and the status below is set
    // before any launched refresh finishes.
    writeRefreshKey(refreshKeyState, readRefreshKey(refreshKeyState) + 1)
    writeHistoryKey(historyKeyState, readHistoryKey(historyKeyState) + 1)
    setStatus(statusState, if (online) "Refreshing cosmetic data..." else "Refreshing your Minecraft capes...")
}

private fun pickerModel(
    mojangCapes: List<MojangCape>,
    items: List<CosmeticUiItem>,
    variantPicks: SnapshotStateMap<Int, Int>,
    onMarketplace: () -> Unit,
    online: Boolean,
    mojangState: MojangCapeState,
    viewState: MutableState<WardrobeView>,
    selectedItem: CosmeticUiItem?,
    selectedCapeState: MutableState<MojangCape?>,
    hoveredState: MutableState<PickerEntry?>,
    wheelSlotState: MutableState<Int?>,
    statusState: MutableState<String>,
    selectedState: MutableState<Pair<CosmeticType, Int>>,
    refreshKeyState: MutableIntState,
    pickerTypeState: MutableState<CosmeticType>,
    selectionState: MutableState<WardrobeSelection>,
    auraColorState: MutableState<Int?>,
    type: CosmeticType,
): PickerModel {
    // Picking an emote for a wheel slot turns off selection and apply targeting below.
    val wheelPicking = currentView(viewState) == WardrobeView.Wheel && type == CosmeticType.Emote
    // Cape entries exist only for the Cape type and come before item entries, which must be owned
    // and of this type.
    val capeEntries = if (type == CosmeticType.Cape) mojangCapes.map { PickerEntry("cape-${it.id}", it.name, it.active, null, it) } else emptyList()
    val itemEntries = items.filter { it.type == type && it.owned }.map { PickerEntry("item-${it.groupId}", it.name, it.equipped, it, null) }
    val entries = capeEntries + itemEntries
    val selectedEntry = entries.firstOrNull { entry ->
        val selectedItemValue = selectedItem
        val entryItem = entry.item
        entryItem != null && selectedItemValue != null && entryItem.groupId == selectedItemValue.groupId && entryItem.type == selectedItemValue.type
    } ?: entries.firstOrNull { it.cape?.id == selectedCapeValue(selectedCapeState)?.id && it.cape != null }
    val chosenEntry = if (wheelPicking) null else selectedEntry
    // With no selection, the first equipped entry becomes the target; for example, entries [cape A
    // inactive, item B equipped] give B.
    val target = chosenEntry ?: entries.firstOrNull { it.equipped }
    val targetForUi = if (wheelPicking) null else target
    val targetItem = targetForUi?.item
    val aura = AuraChoice(
        color = auraColorValue(auraColorState),
        onColor = { setAuraColor(auraColorState, it) },
        onApply = { setAuraColorAndStatus(auraColorState, statusState, it) },
    )
    return PickerModel(
        type = type,
        entries = entries,
        selectedEntry = chosenEntry,
        targetEntry = targetForUi,
        targetEquipped = targetForUi?.equipped == true && (
            targetItem == null || selectedVariantId(targetItem, variantPicks) == targetItem.equippedVariantId
        ),
        variantPickFor = { variantPickFor(variantPicks, it) },
        onHover = { entry, over -> onHover(hoveredState, entry, over) },
        onPickEntry = { onPickEntry(wheelPicking, wheelSlotState, statusState, selectedState, selectedCapeState, it) },
        onVariantPick = { item, variantId -> pickVariant(variantPicks, selectedState, item, variantId) },
        onApplyTarget = { onApplyTarget(targetItem, targetForUi, variantPicks, selectedState, statusState, refreshKeyState, selectedCapeState) },
        onTypeChange = { onTypeChange(type, pickerTypeState, viewState, selectedState, selectedCapeState, hoveredState, selectionState, wheelSlotState) },
        onMarketplace = if (online) onMarketplace else null,
        aura = if (type == CosmeticType.Aura && entries.isNotEmpty()) aura else null,
        capeMarquee = online && type == CosmeticType.Cape,
        capeNote = if (type == CosmeticType.Cape) capeNote(mojangState) else null,
    )
}
