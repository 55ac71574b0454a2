/*
 * Picks which wardrobe drawer layout to show by matching on the DrawerPage value, and hands every
 * page the same Compose state holders so selection, status, hover and refresh changes made on one
 * page are seen by the others. The home page receives composable header and extra-content slots. A
 * Cape slot gets a CapesPage wired with remembered callbacks, while other slots and the library
 * build their controls from pickerModel. The callbacks capture the state holders rather than their
 * values, so a lambda remembered once still reads and writes current state.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
import org.melmevik.polyplus.client.gui.wardrobe.CapesPage
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeStoreData
import org.melmevik.polyplus.client.network.http.responses.CosmeticGroupKey
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

// Draws the wardrobe drawer content for the current page: the home page, a cosmetic slot, or the library.
@Composable
private fun drawerPageContent(
    page: DrawerPage,
    view: WardrobeView,
    items: List<CosmeticUiItem>,
    store: WardrobeStoreData,
    ownedIds: Set<CosmeticGroupKey>,
    groups: List<CosmeticGroup>,
    variantPicks: SnapshotStateMap<CosmeticGroupKey, Int>,
    drawer: DrawerState,
    online: Boolean,
    selectedItem: CosmeticUiItem,
    statusState: MutableState<String>,
    hoveredState: MutableState<CosmeticUiItem?>,
    hoverLeftState: MutableState<Boolean>,
    wheelSlotState: MutableState<Int?>,
    selectedCapeState: MutableState<MojangCape?>,
    selectedState: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    refreshKeyState: MutableIntState,
    historyKeyState: MutableIntState,
    consentCardState: MutableState<Boolean>,
    loadStateState: MutableState<LoadState>,
    selectionState: MutableState<WardrobeSelection?>,
    auraColorState: MutableState<Color?>,
    onMarketplace: () -> Unit,
    onAccepted: () -> Unit,
) {
    when (page) {
        DrawerPage.Home -> {
            val homeHeader: @Composable () -> Unit = { homeHeaderContent(online, onAccepted, statusState, consentCardState) }
            val marketplaceContent: @Composable () -> Unit = { homeMarketplaceContent(items, onMarketplace) }
            val loadingContent: @Composable () -> Unit = { homeLoadingContent(loadStateState) }
            // Offline gives no extra section (null). Online, the marketplace shows only once the
            // load state reports ready, otherwise the loading content is shown instead.
            val homeExtra: (@Composable () -> Unit)? = if (!online) null else if (loadStateState.value.ready) marketplaceContent else loadingContent
            DrawerHomePage(drawer, homeHeader, homeExtra, online)
        }
        is DrawerPage.Slot -> if (page.type == CosmeticType.Cape) {
            // A chosen Mojang cape takes priority over an owned cosmetic selection. With neither
            // set, selection is null and CapesPage gets no current pick.
            val cape = selectedCapeState.value
            val selection = if (cape != null) {
                WardrobeSelection.Mojang(cape.id)
            } else {
                selectedState.value?.let { (type, key) -> WardrobeSelection.Owned(key, type) }
            }
            val modifier = Modifier
                .fillMaxSize()
                .padding(start = CustomizeKit.inset, end = 0.dp, bottom = CustomizeKit.inset)
            // Remembered without keys, so the same picker instance lives as long as this branch
            // stays composed. It holds the state containers, not snapshots of their values.
            val pickCape = remember {
                CapePickerFunction(variantPicks, selectedState, statusState, refreshKeyState)
            }
            val selectItem = remember {
                { item: CosmeticUiItem ->
                    selectCosmetic(selectedState, selectedCapeState, item)
                }
            }
            // Keyed on items because the lambda captures the plain list. Without the key it would
            // keep searching a stale list after the items change.
            val onVariantPick = remember(items) {
                { key: CosmeticGroupKey, variant: Int? ->
                    applyVariantPick(items, variantPicks, statusState, selectedState, key, variant)
                }
            }
            val onCapeSelect = remember {
                { selected: MojangCape ->
                    chooseCape(selectedCapeState, selectedState, selected)
                }
            }
            val onStatusChange = remember {
                { text: String ->
                    updateStatus(statusState, text)
                }
            }
            CapesPage(
                items, online, selection, variantPicks, statusState.value, modifier,
                onAccepted, pickCape, selectItem, onVariantPick, onCapeSelect, onStatusChange,
            )
        } else {
            // Any slot other than Cape uses the generic slot page, with the picker and the
            // worn-items list both filtered by this slot's type.
            DrawerSlotPage(
                pickerModel(
                    view, items, variantPicks, drawer, onMarketplace, selectedItem, hoveredState,
                    hoverLeftState, wheelSlotState, statusState, selectedState, refreshKeyState,
                    online, auraColorState, page.type,
                ),
                wearing(groups, selectedState, statusState, refreshKeyState, page.type),
            )
        }
        is DrawerPage.Library -> {
            // The library uses the view stored in its own page value. The outer view parameter
            // only reaches pickerModel.
            val libraryView = page.view
            val selection = selectionState.value
            val wheelSlot = wheelSlotState.value
            // The model is always built for the Emote type, but it is only used when the library
            // is shown as the wheel.
            val model = pickerModel(
                view, items, variantPicks, drawer, onMarketplace, selectedItem, hoveredState,
                hoverLeftState, wheelSlotState, statusState, selectedState, refreshKeyState,
                online, auraColorState, CosmeticType.Emote,
            )
            val libraryModel = if (libraryView == WardrobeView.Wheel) model else null
            // Reading intValue during composition subscribes this composable. Bumping either key
            // therefore recomposes here and passes the new number to LibraryPage, which can use it
            // to reload.
            val refreshKey = refreshKeyState.intValue
            val historyKey = historyKeyState.intValue
            val onSelectionChange = remember {
                { sel: WardrobeSelection? ->
                    setSelection(selectionState, sel)
                }
            }
            val onWheelSlotChange = remember {
                { index: Int? ->
                    setWheelSlot(wheelSlotState, index)
                }
            }
            val onStatusMessage = remember {
                { text: String ->
                    setStatusMessage(statusState, text)
                }
            }
            // DrawerActions bundles the three remembered callbacks, so LibraryPage sees the same
            // callback instances on every recomposition.
            LibraryPage(
                libraryView, selection, wheelSlot, libraryModel, store, ownedIds, refreshKey, historyKey,
                DrawerActions(onSelectionChange, onWheelSlotChange, onStatusMessage),
            )
        }
    }
}
