/*
 * Connects the wardrobe page's state holders to its UI: a full-width bundle panel, a fixed-height
 * loading screen, and handlers that turn clicks and edits into writes on MutableState values the
 * caller passes in. Cosmetic selection and cape selection exclude each other, so choosing one
 * clears the other. A variant pick first finds the item by group key, then hands off to
 * pickVariant. The remaining change handlers forward straight to their setters.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticsLoadingScreen
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection
import org.melmevik.polyplus.client.network.http.responses.CosmeticGroupKey
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

// Excerpt: part of the MenuWardrobePage file. This part holds the wardrobe page's
// panel, loading screen and the small click and change handlers. Members used here and declared elsewhere:
//   private val LoadingHeight: Dp
//   private fun setStatus(status: MutableState<String>, s: String)
//   private fun loadStateValue(loadState: MutableState<CosmeticLoadProgress.Snapshot>): CosmeticLoadProgress.Snapshot
//   private fun setSelected(selected: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>, pair: Pair<CosmeticType, CosmeticGroupKey>?)
//   private fun setSelectedCape(selectedCape: MutableState<MojangCape?>, cape: MojangCape?)
//   private fun setSelection(selection: MutableState<WardrobeSelection>, value: WardrobeSelection)
//   private fun setWheelSlot(wheelSlot: MutableState<Int?>, slot: Int?)
//   private fun retryCosmeticsLoad(loadState: MutableState<CosmeticLoadProgress.Snapshot>)
//   by name only: pickVariant

@Composable
private fun wardrobeBundlePanel(items: List<CosmeticUiItem>, onMarketplace: () -> Unit) =
    SeasonalBundlePanel(
        items,
        onMarketplace,
        Modifier.fillMaxWidth()
    )

/**
 * The box is sized to LoadingHeight and anchors its content at the top-left.
 */
@Composable
private fun wardrobeLoadingScreen(loadState: MutableState<CosmeticLoadProgress.Snapshot>) =
    Box(
        Modifier.fillMaxWidth().height(LoadingHeight),
        Alignment.TopStart
    ) {
        val loadValue = loadStateValue(loadState)
        // remember keeps one retry lambda across recompositions, so CosmeticsLoadingScreen gets a
        // stable callback. That lambda holds the loadState it captured when first composed.
        CosmeticsLoadingScreen(
            loadValue,
            remember {
                { retryCosmeticsLoad(loadState) }
            }
        )
    }

/**
 * The expression returns whatever setSelected returns, because also hands back its receiver
 * unchanged. For example, clicking an item of some type T with key K stores T to K in selected,
 * then clears the cape.
 */
private fun onItemClick(
    selected: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    selectedCape: MutableState<MojangCape?>,
    item: CosmeticUiItem,
) = setSelected(selected, item.type to item.key)
    .also {
        // The cape is cleared only after the cosmetic is set, so cape and cosmetic never stay
        // selected together.
        setSelectedCape(
            selectedCape,
            null
        )
    }

private fun onVariantPick(
    items: List<CosmeticUiItem>,
    variantPicks: SnapshotStateMap<CosmeticGroupKey, Int>,
    status: MutableState<String>,
    selected: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    key: CosmeticGroupKey,
    variantId: Int,
) {
    // If no item has this key, the pick is silently dropped. If several share it, only the first
    // in list order is used.
    items.firstOrNull { it.key == key }?.let {
        pickVariant(
            variantPicks,
            status,
            selected,
            it,
            variantId
        )
    }
}

/**
 * This mirrors onItemClick: the cape is stored and the cosmetic selection is nulled.
 */
private fun onCapeClick(
    selectedCape: MutableState<MojangCape?>,
    selected: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    cape: MojangCape,
) = setSelectedCape(selectedCape, cape)
    .also {
        setSelected(
            selected,
            null
        )
    }

private fun onStatusChange(status: MutableState<String>, it: String) = setStatus(status, it)
private fun onSelectionChange(selection: MutableState<WardrobeSelection>, it: WardrobeSelection) = setSelection(selection, it)
private fun onWheelSlotChange(wheelSlot: MutableState<Int?>, it: Int?) = setWheelSlot(wheelSlot, it)
/**
 * Search text is written into the same status state as status messages, so each overwrites the
 * other.
 */
private fun onSearchChange(status: MutableState<String>, it: String) = setStatus(status, it)
