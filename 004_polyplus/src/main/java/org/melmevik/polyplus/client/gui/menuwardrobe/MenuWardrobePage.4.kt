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
import org.melmevik.polyplus.client.gui.wardrobe.selectedVariantId
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/** Retries the load, refreshes the Mojang capes and, when online, the library behind [view], then bumps the refresh keys. */
internal fun wardrobeContentRefresh(online: Boolean, view: WardrobeView, loadState: MutableState<CosmeticLoadProgress.Snapshot>, refreshKey: MutableIntState, historyKey: MutableIntState, status: MutableState<String>) {
    wardrobeContentRetryLoad(loadState)
    // Mojang capes refresh even offline; only the library refreshes need `online`.
    PolyPlusClient.SCOPE.launch { MojangCapeService.refresh() }
    if (online && view == WardrobeView.Outfits) PolyPlusClient.SCOPE.launch { OutfitLibrary.refresh() }
    // Both libraries refresh in one coroutine, so outfits start only after the skin refresh
    // returns.
    if (online && view == WardrobeView.Skins) PolyPlusClient.SCOPE.launch { SkinLibrary.refresh(); OutfitLibrary.refresh() }
    // `launch` returns at once, so both keys change before any refresh above has finished.
    refreshKey.intValue = refreshKey.intValue + 1
    historyKey.intValue = historyKey.intValue + 1
    status.value = if (online) "Refreshing cosmetic data..." else "Refreshing your Minecraft capes..."
}

/** Builds the picker for the slot of [type]. */
private fun wardrobeContentPickerModel(
    view: WardrobeView,
    mojangCapes: List<MojangCape>,
    items: List<CosmeticUiItem>,
    variantPicks: SnapshotStateMap<Int, Int>,
    drawer: DrawerState,
    onMarketplace: () -> Unit,
    online: Boolean,
    mojangState: MojangCapeState,
    selectedItem: CosmeticUiItem?,
    selectedCape: MutableState<MojangCape?>,
    hovered: MutableState<PickerEntry?>,
    wheelSlot: MutableState<Int?>,
    status: MutableState<String>,
    selected: MutableState<Pair<CosmeticType, Int>>,
    refreshKey: MutableIntState,
    auraColor: MutableState<Int?>,
    type: CosmeticType,
): PickerModel {
    // Emotes picked on the wheel get neither a chosen nor a target entry.
    val wheelPicking = view == WardrobeView.Wheel && type == CosmeticType.Emote
    val capeEntries =
        (if (type == CosmeticType.Cape) mojangCapes else emptyList()).map { PickerEntry("cape-${it.id}", it.name, it.active, null, it) }
    // Only owned items of this slot's type are listed. Their ids use the `item-` prefix so they
    // can't collide with `cape-` ids.
    val itemEntries =
        items.filter { it.type == type && it.owned }.map { PickerEntry("item-${it.groupId}", it.name, it.equipped, it, null) }
    val entries = capeEntries + itemEntries
    // The cape fallback needs `it.cape != null`; otherwise, with no selected cape, null == null
    // would match the first item entry.
    val chosen = if (wheelPicking) null
        else entries.firstOrNull { it.item != null && selectedItem != null && it.item.groupId == selectedItem.groupId && it.item.type == selectedItem.type }
            ?: entries.firstOrNull { it.cape?.id == selectedCape.value?.id && it.cape != null }
    // Capes come before items in `entries`, so an active cape wins this fallback over an equipped
    // item.
    val target = if (wheelPicking) null else chosen ?: entries.firstOrNull { it.equipped }
    val targetItem = target?.item
    // A cape counts as worn whenever it is active. An item counts only when the variant picked in
    // `variantPicks` equals its equipped variant.
    val wornAtSelectedVariant = target?.equipped == true && (targetItem == null || selectedVariantId(targetItem, variantPicks) == targetItem.equippedVariantId)
    return PickerModel(
        type = type,
        entries = entries,
        chosen = chosen,
        previewTarget = target,
        wornAtPreviewVariant = wornAtSelectedVariant,
        variantFor = { pickerVariantFor(variantPicks, it) },
        onHover = { entry, over -> onPickerHover(hovered, entry, over) },
        onSelect = { entry -> pickerSelect(wheelPicking, wheelSlot, status, selected, selectedCape, entry) },
        onPickVariant = { item, variantId -> wardrobeContentPickVariant(variantPicks, selected, item, variantId) },
        onAction = { pickerAction(targetItem, target, variantPicks, selected, status, refreshKey, selectedCape) },
        onBack = drawer::back,
        onMarketplace = if (online) onMarketplace else null,
        aura = if (type == CosmeticType.Aura && entries.isNotEmpty()) AuraChoice(
            color = auraColor.value,
            onPick = { color -> onAuraPicked(auraColor, color) },
            onChosen = { color -> onAuraChosen(auraColor, status, color) },
        ) else null,
        shared = online && type == CosmeticType.Cape,
        capeNote = capeNote(mojangState).takeIf { type == CosmeticType.Cape },
        message = status.value,
        colorOnly = wheelPicking,
    )
}

/** Finds the first rail slot of [type] across [groups] and the action its worn item or cape offers. */
private fun wardrobeContentWearing(
    groups: List<RailGroup>,
    selected: MutableState<Pair<CosmeticType, Int>>,
    status: MutableState<String>,
    refreshKey: MutableIntState,
    selectedCape: MutableState<MojangCape?>,
    type: CosmeticType,
): SlotWearing {
    // The sequence stops at the first slot of `type`, so later groups are never expanded. With no
    // match, the name and the action are both null.
    val slot = groups.asSequence().flatMap { railSlots(it) }.firstOrNull { it.type == type }
    val item = slot?.item
    val cape = slot?.cape
    return SlotWearing(
        slot?.name,
        when {
            // When a slot has both an item and a cape, the item's action wins.
            item != null -> {
                { equipItem(item, selected, status, refreshKey) }
            }

            cape != null -> {
                { equipCape(cape, selectedCape, status) }
            }

            else -> {
                null
            }
        },
    )
}
