/*
 * Private helpers that turn wardrobe UI events into writes on shared Compose state holders: the
 * current selection, the cart, redeem and add-skin panel flags, a preview-request counter,
 * per-store variant picks and the emote-wheel mode. Nearly every selection path also sets the cart
 * flag false, so picking anything closes the cart. The wheel-mode handler saves a return point on
 * entry and consumes it on exit, restoring the section, the history view and the grid scroll. Two
 * composable wrappers forward their arguments unchanged to WardrobeShell and
 * MinecraftCapesOnlyScreen, and a set of small functions accept callback-shaped arguments and
 * discard them.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo
import org.melmevik.polyplus.client.network.http.responses.BundleInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticGroupKey
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

// In wheel mode an emote click adds it to the wheel; otherwise the item is selected for preview.
private fun itemClickOrWheelAdd(
    addToWheel: (CosmeticUiItem) -> Unit,
    wheelModeState: MutableState<Boolean>,
    selectionState: MutableState<WardrobeSelection?>,
    previewRequestState: MutableIntState,
    showCartState: MutableState<Boolean>,
    item: CosmeticUiItem,
) {
    // Both conditions must hold, so a non-emote click while in wheel mode falls through to normal
    // selection.
    if (wheelModeState.value && item.type == CosmeticType.Emote) {
        addToWheel(item)
    } else {
        selectionState.value = WardrobeSelection.Owned(item.key, item.type)
        // The counter only grows, so every click produces a new value even when the same item is
        // clicked again and the selection itself stays equal.
        previewRequestState.intValue += 1
        showCartState.value = false
    }
}

/**
 * Has the same effect as the non-wheel branch of itemClickOrWheelAdd, without the wheel check.
 */
private fun ownedItemSelected(
    selectionState: MutableState<WardrobeSelection?>,
    previewRequestState: MutableIntState,
    showCartState: MutableState<Boolean>,
    item: CosmeticUiItem,
) {
    selectionState.value = WardrobeSelection.Owned(item.key, item.type)
    previewRequestState.intValue += 1
    showCartState.value = false
}

// A store entry that is fully owned selects the owned item holding one of its variants;
// otherwise the shop entry itself is selected.
private fun shopItemSelected(
    items: List<CosmeticUiItem>,
    ownedIds: Set<CosmeticGroupKey>,
    selectionState: MutableState<WardrobeSelection?>,
    showCartState: MutableState<Boolean>,
    info: CosmeticStoreInfo,
) {
        // An owned item matches when any of its variant ids equals any variant id of the store
        // entry, and find keeps the first match in list order. takeIf then drops that match unless
        // fullyOwned is true. For example, if a match is found but fullyOwned is false, the
        // selection becomes Shop(info.id).
        val owner =
            items.find { item ->
                item.owned && info.variantList.any { v -> item.variants.any { av -> av.id == v.id } }
            }?.takeIf {
                fullyOwned(info, ownedIds)
            }
        selectionState.value = if (owner != null) {
            WardrobeSelection.Owned(owner.key, owner.type)
        } else {
            WardrobeSelection.Shop(info.id)
        }
        showCartState.value = false
    }
/**
 * Keyed by store info id, so a later pick for the same entry overwrites the earlier one.
 */
private fun    storeVariantPicked(storeVariantPicks: SnapshotStateMap<Int, Int>, infoId: Int, variantId: Int) { storeVariantPicks[infoId] = variantId }
/**
 * Selects the cape and closes the cart before toggleMojangCape runs, handing it onStatus for any
 * message.
 */
private fun    mojangCapeToggled(
    onStatus: (String) -> Unit,
    selectionState: MutableState<WardrobeSelection?>,
    showCartState: MutableState<Boolean>,
    cape: org.melmevik.polyplus.client.cosmetics.MojangCape,
) { selectionState.value = WardrobeSelection.Mojang(cape.id); showCartState.value = false; toggleMojangCape(cape, onStatus) }
/**
 * Unlike mojangCapeToggled, this only selects the cape and leaves its toggle state alone.
 */
private fun    mojangCapeSelected(
    selectionState: MutableState<WardrobeSelection?>,
    showCartState: MutableState<Boolean>,
    cape: org.melmevik.polyplus.client.cosmetics.MojangCape,
) { selectionState.value = WardrobeSelection.Mojang(cape.id); showCartState.value = false }
/**
 * Bundle, outfit and skin selection share one pattern: set the matching WardrobeSelection case by
 * id, then close the cart.
 */
private fun    bundleSelected(
    selectionState: MutableState<WardrobeSelection?>,
    showCartState: MutableState<Boolean>,
    bundle: BundleInfo,
) { selectionState.value = WardrobeSelection.Bundle(bundle.id); showCartState.value = false }
/**
 * Only the Skins target has an effect: it opens skin adding and closes the cart and redeem panels.
 * Any other target is ignored, and the section itself is never changed here.
 */
private fun    sectionTargetSelected(
    addingSkinState: MutableState<Boolean>,
    showCartState: MutableState<Boolean>,
    showRedeemState: MutableState<Boolean>,
    target: WardrobeSection,
) {
    if (target == WardrobeSection.Skins) {
        addingSkinState.value = true
        showCartState.value = false
        showRedeemState.value = false
    }
}
private fun    outfitSelected(
    selectionState: MutableState<WardrobeSelection?>,
    showCartState: MutableState<Boolean>,
    outfit: OutfitInfo,
) { selectionState.value = WardrobeSelection.Outfit(outfit.id); showCartState.value = false }
private fun    skinSelected(
    selectionState: MutableState<WardrobeSelection?>,
    showCartState: MutableState<Boolean>,
    skin: org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo,
) { selectionState.value = WardrobeSelection.Skin(skin.id); showCartState.value = false }
// Entering wheel mode remembers where the user was and switches to Emotes; leaving it
// restores that place (scrolling directly, or via a pending scroll after a section change).
@Suppress("LongParameterList")
private fun wheelModeChanged(
    gridState: LazyGridState,
    scope: CoroutineScope,
    wheelModeState: MutableState<Boolean>,
    wheelSlotState: MutableState<Int?>,
    sectionState: MutableState<WardrobeSection>,
    showHistoryState: MutableState<Boolean>,
    returnPointState: MutableState<WardrobeReturnPoint?>,
    showCartState: MutableState<Boolean>,
    showRedeemState: MutableState<Boolean>,
    addingSkinState: MutableState<Boolean>,
    pendingScrollState: MutableState<Pair<Int, Int>?>,
    it: Boolean,
) {
    // Repeated calls with the current mode return early, so entering twice cannot overwrite the
    // saved return point with the Emotes position.
    if (it == wheelModeState.value) return

    wheelModeState.value = it
    // Any chosen wheel slot is cleared on both entry and exit.
    wheelSlotState.value = null
    if (it) {
        // Captured before the switch to Emotes, so the scroll values belong to the section the
        // user was viewing.
        returnPointState.value = WardrobeReturnPoint(
            section = sectionState.value,
            showHistory = showHistoryState.value,
            scrollIndex = gridState.firstVisibleItemIndex,
            scrollOffset = gridState.firstVisibleItemScrollOffset,
        )
        sectionState.value = WardrobeSection.Emotes
        showHistoryState.value = false
        showCartState.value = false
        showRedeemState.value = false
        addingSkinState.value = false
    } else {
        // The point is consumed: it is cleared even when the check below does not apply it.
        val back = returnPointState.value
        returnPointState.value = null
        // Restores only while still on Emotes. If another section was chosen during wheel mode,
        // that section stays and the saved point is discarded.
        if (back != null && sectionState.value == WardrobeSection.Emotes) {
            showHistoryState.value = back.showHistory
            if (back.section == sectionState.value) {
                // The section is unchanged, so the grid can scroll right away. scrollToItem
                // suspends, which is why it runs in a coroutine.
                scope.launch { gridState.scrollToItem(back.scrollIndex, back.scrollOffset) }
            } else {
                // The grid is about to show another section's items, so the position is kept as a
                // pending pair instead of being scrolled now. For example, a saved Hats point at
                // index 12, offset 40 becomes pending (12, 40), then the section becomes Hats. It
                // is written before the section so it is already set when the change takes effect.
                pendingScrollState.value = back.scrollIndex to back.scrollOffset
                sectionState.value = back.section
            }
        }
    }
}
/**
 * A null slot means no slot is chosen.
 */
private fun wheelSlotChanged(wheelSlotState: MutableState<Int?>, slot: Int?) { wheelSlotState.value = slot }
/**
 * Writes to the same map as storeVariantPicked, keyed by the selected store entry's id.
 */
private fun shopVariantChanged(
    storeVariantPicks: SnapshotStateMap<Int, Int>,
    selectedShop: CosmeticStoreInfo,
    variantId: Int,
) { storeVariantPicks[selectedShop.id] = variantId }

private fun ownedVariantChanged(
    selectedOwned: CosmeticUiItem?,
    onSelectVariant: (CosmeticGroupKey, Int) -> Unit,
    variantId: Int,
) {
    // With no owned item selected, the variant change is dropped.
    selectedOwned ?.let { onSelectVariant(it.key, variantId) }
}

@Composable
private fun wardrobeShellRecompose(
    items: List<CosmeticUiItem>,
    ownedIds: Set<CosmeticGroupKey>,
    cart: List<CosmeticUiItem>,
    status: String,
    variantPicks: Map<Int, Int>,
    auraColor: Int?,
    historyReloadKey: Int,
    onStatus: (String) -> Unit,
    onRefresh: () -> Unit,
    onPreviewAuraColor: (Int) -> Unit,
    onSelectAuraColor: (Int?) -> Unit,
    onSelectVariant: (CosmeticGroupKey, Int) -> Unit,
    onEquip: (CosmeticUiItem) -> Unit,
    onAddToCart: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    onBuyNow: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    onBuyBundle: (BundleInfo) -> Unit,
    onRemoveFromCart: (String) -> Unit,
    onCheckout: () -> Unit,
    polyPlusAvailable: Boolean,
    onConsent: (() -> Unit)?,
) {
    // Arguments are passed by position in declaration order, so this parameter list and
    // WardrobeShell's must keep the same order and types.
    WardrobeShell(items, ownedIds, cart, status, variantPicks, auraColor, historyReloadKey, onStatus, onRefresh, onPreviewAuraColor, onSelectAuraColor, onSelectVariant, onEquip, onAddToCart, onBuyNow, onBuyBundle, onRemoveFromCart, onCheckout, polyPlusAvailable, onConsent)
}
private fun capesStatusChanged(
    statusState: MutableState<String>,
    it: String,
) {
    // Replaces any previous status text.
    statusState.value = it
}
/**
 * These accept the shapes of the shell's callbacks and do nothing with their arguments.
 */
private fun ignoreInt(it: Int) {}
private fun ignoreInteger(it: Int?) {}
private fun ignoreGroupKey(key: CosmeticGroupKey, index: Int) {}
private fun ignoreUiItem(it: CosmeticUiItem) {}
private fun ignoreVariantPair(info: CosmeticStoreInfo, ui: CosmeticVariantUi) {}
private fun ignoreVariantSelection(info: CosmeticStoreInfo, ui: CosmeticVariantUi) {}
private fun ignoreBundle(bundle: BundleInfo) {}
private fun ignoreString(it: String) {}
@Composable
private fun minecraftCapesOnlyRecompose(
    onConsent: () -> Unit,
) {
    // Passes the consent callback through unchanged.
    MinecraftCapesOnlyScreen(onConsent)
}
