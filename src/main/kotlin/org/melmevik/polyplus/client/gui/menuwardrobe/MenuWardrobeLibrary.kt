package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.OneConfigUI
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
import org.melmevik.polyplus.client.gui.lobbyshell.PanelPageColumn
import org.melmevik.polyplus.client.gui.lobbyshell.PanelSection
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeBanner
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeGrid
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSection
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSort
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeStoreData
import org.melmevik.polyplus.client.gui.wardrobe.AddSkinPanel
import org.melmevik.polyplus.client.gui.wardrobe.EmoteWheelEditor
import org.melmevik.polyplus.client.gui.wardrobe.HistoryScreen
import org.melmevik.polyplus.client.gui.wardrobe.buildWardrobeEntries
import org.melmevik.polyplus.client.gui.wardrobe.emoteKeybindWarning

/**
 * Column count for both the Outfits and Skins grids.
 */
private const val LIBRARY_COLUMNS = 2

/**
 * The Library, the Menu Drawer's cosmetic catalog. Outfits and Skins reuse [WardrobeGrid] without
 * a login and with the store callbacks left empty; picking an outfit or skin goes to the drawer's
 * [DrawerActions]. The Wheel view edits the emote wheel and History shows the history screen.
 */
@Composable
internal fun LibraryPage(
    view: WardrobeView,
    selection: WardrobeSelection?,
    wheelSlot: Int?,
    wheelPicker: PickerModel?,
    store: WardrobeStoreData,
    ownedIds: Set<Int>,
    refreshKey: Int,
    historyKey: Int,
    actions: DrawerActions,
) {
    when (view) {
        WardrobeView.Outfits -> LibraryFrame { LibraryGrid(WardrobeSection.Outfits, selection, store, actions) }
        WardrobeView.Skins -> LibraryFrame { LibraryGrid(WardrobeSection.Skins, selection, store, actions) }
        // The wheel is not wrapped in LibraryFrame; it lays out in PanelPageColumn instead.
        WardrobeView.Wheel -> WheelPane(wheelSlot, wheelPicker, store, refreshKey, actions)
        WardrobeView.History -> LibraryFrame { HistoryScreen(ownedIds, historyKey, framed = false) }
    }
}

@Composable
private fun LibraryFrame(content: @Composable () -> Unit) {
    // Top padding is a fixed 4.dp, while the other sides use CustomizeKit.inset.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = CustomizeKit.inset, top = 4.dp, end = CustomizeKit.inset, bottom = CustomizeKit.inset),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

// While adding a skin, AddSkinPanel is shown inline in place of the grid; Esc or finishing the
// panel returns to the grid.
@Composable
private fun LibraryGrid(
    section: WardrobeSection,
    selection: WardrobeSelection?,
    store: WardrobeStoreData,
    actions: DrawerActions,
) {
    // Keyed on section, so switching between Outfits and Skins always starts back on the grid,
    // never in the add panel.
    var adding by remember(section) { mutableStateOf(false) }
    // The early return leaves the grid out of composition while adding, and EscapeCloses is
    // registered only in this state.
    if (adding) {
        EscapeCloses({ adding = false })
        AddSkinPanel(onClose = { adding = false }, onStatus = actions.onStatus, modifier = Modifier.fillMaxWidth(), false)
        return
    }
    // Rebuilt on every recomposition. Only section and store vary here; the other arguments are
    // fixed empty or default values.
    val entries = buildWardrobeEntries(section, emptyList(), emptySet(), store, MojangCapeState.Idle, "", WardrobeSort.Popular, polyPlusAvailable = true)
    val gridState = rememberLazyGridState()
    // Only add-skin, outfit and skin selection, and status reach the drawer; every store callback
    // is a no-op and ownedIds and cartKeys stay empty.
    WardrobeGrid(
        entries = entries,
        state = gridState,
        ownedIds = emptySet(),
        cartKeys = emptySet(),
        selection = selection,
        variantPicks = emptyMap(),
        storeVariantPicks = emptyMap(),
        mojangBusy = false,
        modifier = Modifier.fillMaxSize(),
        coverFor = { null },
        onOwned = {}, onClickOwned = {}, onPreviewOwned = {},
        onSelectVariant = { _, _ -> }, onShop = {},
        onPickStoreVariant = { _, _ -> }, onAddToCart = { _, _ -> },
        onBuyNow = { _, _ -> }, onMojang = {}, onPreviewMojang = {},
        onBundle = {}, onBuyBundle = {},
        onLibraryAction = { adding = true },
        onSelectOutfit = { actions.onSelect(WardrobeSelection.Outfit(it.id)) },
        onSelectSkin = { actions.onSelect(WardrobeSelection.Skin(it.id)) },
        onStatus = actions.onStatus,
        columns = LIBRARY_COLUMNS,
    )
}

/**
 * Fixed height for the slot picker below the wheel editor.
 */
private val WheelPickerHeight: Dp = 300.dp
private const val KEYBINDS_PAGE = "oneconfig:keybinds"

// The wheel screen: a keybind warning banner when there is one, then the wheel editor, then an
// inline picker to fill the selected slot.
@Composable
private fun WheelPane(
    wheelSlot: Int?,
    picker: PickerModel?,
    store: WardrobeStoreData,
    refreshKey: Int,
    actions: DrawerActions,
) {
    // Recomputed only when refreshKey changes, so bumping refreshKey re-checks the emote keybinds.
    val keybindWarning = remember(refreshKey) { emoteKeybindWarning() }
    // Variant id -> cover, recomputed only when the store's lists change.
    val covers = remember(store.byType, store.popular, store.newest) { store.coversByVariant() }
    PanelPageColumn {
        if (keybindWarning != null) {
            WardrobeBanner(keybindWarning, "View keybinds", { OneConfigUI.open(KEYBINDS_PAGE) })
        }
        EmoteWheelEditor(
            selectedSlot = wheelSlot,
            coverForEmote = { covers[it] },
            onSelectSlot = actions.onSelectSlot,
            modifier = Modifier.fillMaxWidth(),
            false,
        )
        // With no picker model the editor is shown alone. A null wheelSlot means adding a new
        // emote rather than filling a chosen slot.
        if (picker != null) {
            PanelSection(if (wheelSlot == null) "Add an emote" else "Pick an emote for this slot") {
                SlotPicker(picker, Modifier.fillMaxWidth().height(WheelPickerHeight))
            }
        }
    }
}
