package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticsLoadingScreen
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeStoreData
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

// Routes the drawer to its home, slot or library page.
@Composable
private fun DrawerContent(
    drawer: DrawerState,
    online: Boolean,
    store: WardrobeStoreData,
    ownedIds: Set<String>,
    onAccepted: () -> Unit,
    statusState: MutableState<String>,
    consentCardState: MutableState<AutoCapeConsentCard.Result?>,
    loadState: MutableState<CosmeticLoadProgress.Snapshot>,
    items: List<CosmeticUiItem>,
    onMarketplace: () -> Unit,
    wardrobeView: WardrobeView,
    mojangCapes: List<MojangCape>,
    variantPicks: SnapshotStateMap<String, String?>,
    mojangState: MojangCapeState,
    selectedItem: CosmeticUiItem?,
    selectedCapeState: MutableState<AutoCapeOption?>,
    hoveredState: MutableState<CosmeticUiItem?>,
    wheelSlotState: MutableState<Int?>,
    selectedState: MutableState<CosmeticUiItem?>,
    refreshKeyState: MutableIntState,
    auraColorState: MutableState<Int>,
    groups: List<CosmeticGroup>,
    selectionState: MutableState<WardrobeSelection>,
    historyKeyState: MutableIntState,
    page: DrawerPage,
) {
    when (page) {
        // Offline, the home page gets no marketplace section at all. Online, it shows the
        // fixed-height loading screen until the load snapshot reports ready, then switches to the
        // marketplace.
        DrawerPage.Home -> DrawerHomePage(
            drawer = drawer,
            consentContent = { consentContent(online, onAccepted, statusState, consentCardState) },
            marketplaceContent = if (!online) null else if (loadState.value.ready) {
                { marketplaceContent(items, onMarketplace) }
            } else {
                {
                    // Bound the drawer's loading area to a fixed height.
                    Box(Modifier.fillMaxWidth().height(LoadingHeight)) {
                        val snapshot = loadStateValue(loadState)
                        // Remembered so the same retry callback reaches the loading screen on
                        // every recomposition instead of a new lambda each time.
                        val retry = remember { { loadRetry(loadState) } }
                        CosmeticsLoadingScreen(snapshot, retry)
                    }
                }
            },
            online = online,
        )

        is DrawerPage.Slot -> {
            // The slot page's picker and its wearing summary both use the slot's own cosmetic
            // type.
            val model = pickerModel(
                wardrobeView, mojangCapes, items, variantPicks, drawer,
                onMarketplace, online, mojangState, selectedItem, selectedCapeState,
                hoveredState, wheelSlotState, statusState, selectedState, refreshKeyState,
                auraColorState, page.type,
            )
            DrawerSlotPage(model, wearing(groups, selectedState, statusState, refreshKeyState, selectedCapeState, page.type))
        }

        is DrawerPage.Library -> {
            val view = page.view
            val selection = selectionValue(selectionState)
            val wheelSlot = wheelSlotValue(wheelSlotState)
            // The library's picker always uses the emote type, whatever the page was opened with.
            // It is built for every view, but only the wheel receives it.
            val model = pickerModel(
                wardrobeView, mojangCapes, items, variantPicks, drawer,
                onMarketplace, online, mojangState, selectedItem, selectedCapeState,
                hoveredState, wheelSlotState, statusState, selectedState, refreshKeyState,
                auraColorState, CosmeticType.Emote,
            )
            // Only the wheel view gets a picker model.
            val libraryModel = if (view == WardrobeView.Wheel) model else null
            // Each action is remembered once. Its callback keeps the same identity across
            // recompositions and writes into the state holders captured on first composition.
            LibraryPage(
                view = view,
                selection = selection,
                wheelSlot = wheelSlot,
                pickerModel = libraryModel,
                store = store,
                ownedIds = ownedIds,
                refreshKey = refreshKeyValue(refreshKeyState),
                historyKey = historyKeyValue(historyKeyState),
                actions = DrawerActions(
                    onSelection = remember<(WardrobeSelection) -> Unit> { { setSelection(selectionState, it) } },
                    onWheelSlot = remember<(Int?) -> Unit> { { setWheelSlot(wheelSlotState, it) } },
                    onStatus = remember<(String) -> Unit> { { setStatus(statusState, it) } },
                ),
            )
        }
    }
}

/**
 * Height of the box that holds the loading screen until the cosmetics load is ready.
 */
private val LoadingHeight = 300.dp
