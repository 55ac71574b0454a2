/*
 * Two helpers back the wardrobe menu. The first starts background reloads on PolyPlusClient.SCOPE,
 * increments two Compose int states so readers recompose, and sets a status line. The second keeps
 * the owned items of one type and decides which entry is selected and which is previewed. It then
 * returns a PickerModel whose callbacks write back into the shared Compose states passed in:
 * status, selection, hover, wheel slot, aura color and variant picks.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.SkinLibrary
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.selectedVariantId
import org.melmevik.polyplus.client.network.http.responses.CosmeticGroupKey
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

// Reloads cosmetic data in the background and bumps the refresh and history keys.
internal fun refresh(
    online: Boolean,
    view: WardrobeView,
    loadState: MutableState<CosmeticLoadProgress.Snapshot>,
    refreshKey: MutableIntState,
    historyKey: MutableIntState,
    status: MutableState<String?>,
) {
    retryLoad(loadState)
    // Capes are always refreshed; the outfit and skin libraries only when online.
    PolyPlusClient.SCOPE.launch { MojangCapeService.refresh() }
    // No launched job is awaited, so the key bumps and status below happen before any reload
    // finishes.
    if (online && view == WardrobeView.Outfits) PolyPlusClient.SCOPE.launch { OutfitLibrary.refresh() }
    // The Skins tab reloads skins first, then outfits.
    if (online && view == WardrobeView.Skins) PolyPlusClient.SCOPE.launch { SkinLibrary.refresh(); OutfitLibrary.refresh() }
    // Changing these values makes any composable that reads them run again.
    refreshKey.intValue++
    historyKey.intValue++
    status.value = if (online) "Refreshing cosmetic data..." else "Refreshing your Minecraft capes..."
}

// Builds the picker model for the owned cosmetics of one type.
private fun pickerModel(
    view: WardrobeView,
    items: List<CosmeticUiItem>,
    variantPicks: SnapshotStateMap<CosmeticGroupKey, Int>,
    drawer: DrawerState,
    onMarketplace: () -> Unit,
    selectedItem: CosmeticUiItem?,
    hovered: MutableState<PickerEntry?>,
    hoverLeft: MutableState<Boolean>,
    wheelSlot: MutableState<Int?>,
    status: MutableState<String?>,
    selected: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    refreshKey: MutableIntState,
    online: Boolean,
    auraColor: MutableState<Int?>,
    type: CosmeticType,
): PickerModel {
    // When emotes are being placed on the wheel, the model reports no selected and no preview
    // entry.
    val wheelPicking = view == WardrobeView.Wheel && type == CosmeticType.Emote
    // Unowned items and items of other types are dropped, so the entry list may be empty.
    val entries = items
        .filter { it.type == type && it.owned }
        .map { item -> PickerEntry("item-${item.key.tag}", item.name, item.equipped, item) }
    // This holds the matching PickerEntry, not a number, and it matches on both key and type.
    val selectedIndex = entries
        .firstOrNull { it.item?.key == selectedItem?.key && it.item?.type == selectedItem?.type }
        .takeUnless { wheelPicking }
    // With no match for the current selection, the first equipped entry becomes active.
    val activeEntry = selectedIndex ?: entries.firstOrNull { it.equipped }
    val previewEntry = activeEntry.takeUnless { wheelPicking }
    val previewItem = previewEntry?.item
    // An equipped entry counts as equipped only if its picked variant is the equipped one. For
    // example, if equippedVariantId is 2 but variant 3 is picked, this is false.
    val previewEquipped = previewEntry?.equipped == true &&
        (previewItem == null || selectedVariantId(previewItem, variantPicks) == previewItem.equippedVariantId)
    // An aura color picker is offered only for the Aura type when at least one aura is owned.
    // Preview sets only the color, while save also sets a status, which differs for a null color.
    val auraChoice = if (type == CosmeticType.Aura && entries.isNotEmpty()) {
        AuraChoice(
            color = auraColor.value,
            onPreview = { auraColor.value = it },
            onSave = {
                auraColor.value = it
                status.value = if (it == null) "Loading other players' auras" else "Sending aura color to network..."
            },
        )
    } else null
    // onEquip uses the previewItem from when the model was built, so it does nothing while there
    // is no preview entry. The marketplace callback is null when offline.
    return PickerModel(
        type = type,
        entries = entries,
        selectedEntry = selectedIndex,
        activeEntry = previewEntry,
        previewEquipped = previewEquipped,
        variantId = { item -> selectedVariantId(item, variantPicks) },
        onHover = { entry, open -> if (open) { onHover(hovered, hoverLeft, entry, true) } else onHover(hovered, hoverLeft, entry, false) },
        onWheelPick = { entry ->
            onWheelPick(wheelPicking, wheelSlot, status, selected, entry)
        },
        onPickVariant = { item, id -> pickVariant(variantPicks, status, selected, item, id) },
        onEquip = { previewItem?.let { toggle(variantPicks, selected, status, refreshKey, it) } },
        onBack = drawer::back,
        onMarketplace = if (online) onMarketplace else null,
        auraChoice = auraChoice,
        statusMessage = status.value,
        wheelSelection = wheelPicking,
        setStatus = { status.value = it },
    )
}
