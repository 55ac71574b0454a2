/*
 * Renders the menu wardrobe's library pane and picks one of four bodies from the given view.
 * Outfits and Skins share one owned-only grid path: LibraryFrame gives them padding and a bounded
 * area, and LibraryGrid builds entries from the store and swaps in an add panel while a local flag
 * is set. History uses the same frame. The wheel tab lays out its own column with an optional
 * keybind banner, the slot editor and a picker. Selections and status messages leave through the
 * DrawerActions callbacks rather than being kept here.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.OneConfigUI
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.cosmetics.sets.DiscoveredBonuses
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
import org.melmevik.polyplus.client.gui.lobbyshell.PanelPageColumn
import org.melmevik.polyplus.client.gui.lobbyshell.PanelSection
import org.melmevik.polyplus.client.gui.wardrobe.AddSkinPanel
import org.melmevik.polyplus.client.gui.wardrobe.EmoteWheelEditor
import org.melmevik.polyplus.client.gui.wardrobe.HistoryScreen
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeBanner
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeGrid
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSection
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSort
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeStoreData
import org.melmevik.polyplus.client.gui.wardrobe.buildWardrobeEntries
import org.melmevik.polyplus.client.gui.wardrobe.emoteKeybindWarning

/** Column count of the library grids. */
private const val LIBRARY_COLUMNS = 2

/** OneConfig's keybind page id. */
private const val KEYBINDS_PAGE = "oneconfig:keybinds"

/** Bounded height for the wheel-filling picker rendered inside the drawer, so
     it scrolls rather than stretching past the drawer. */
private val WheelPickerHeight = 300.dp

/**
 * The wardrobe's library content for a [view]. Outfits and Skins
 * are cosmetic grids; History lists past equips; the Emote wheel shows its
 * contextual banner, slot strip, and the slot-filling picker ([PickerModel]).
 */
@Composable
fun LibraryPage(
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
    // Wheel skips LibraryFrame because WheelPane lays itself out in a PanelPageColumn. History
    // uses only ownedIds and historyKey, and refreshKey reaches only the wheel.
    when (view) {
        WardrobeView.Outfits -> LibraryFrame { LibraryGrid(WardrobeSection.Outfits, selection, store, actions) }
        WardrobeView.Skins -> LibraryFrame { LibraryGrid(WardrobeSection.Skins, selection, store, actions) }
        WardrobeView.Wheel -> WheelPane(wheelSlot, wheelPicker, refreshKey, actions)
        WardrobeView.History -> LibraryFrame { HistoryScreen(ownedIds, historyKey, eligible = false) }
    }
}

/** Padded frame filling its parent, so the grids have a bounded area to fill. */
@Composable
private fun LibraryFrame(content: @Composable () -> Unit) {
    // The top padding is a fixed 4dp, while the other three sides use the kit inset.
    Box(
        Modifier
            .fillMaxSize()
            .padding(
                start = CustomizeKit.inset,
                top = 4.dp,
                end = CustomizeKit.inset,
                bottom = CustomizeKit.inset
            )
    ) { content() }
}

/**
 * A compact 2-column cosmetic grid of owned entries for the library [section]
 * (Outfits or Skins), built on the shared [WardrobeGrid]. +Add swaps the grid
 * for an inline [AddSkinPanel]. Activating an outfit or skin selects it; the
 * current [selection] is marked in place. Bundles aren't offered in the menu,
 * so we pass none.
 */
@Composable
private fun LibraryGrid(
    section: WardrobeSection,
    selection: WardrobeSelection?,
    store: WardrobeStoreData,
    actions: DrawerActions,
) {
    // Keying remember on section resets the flag when the tab switches between Outfits and Skins,
    // so an adder opened on one tab doesn't carry over to the other.
    var adding by remember(section) { mutableStateOf(false) }
    // The bonuses are collected for both sections and recompose the grid when they change, even
    // though only Outfits starts the load.
    val discovered by DiscoveredBonuses.bonuses.collectAsState()
    // Discovered set bonuses are only loaded for the Outfits grid.
    LaunchedEffect(section) { if (section == WardrobeSection.Outfits) DiscoveredBonuses.ensureLoaded() }

    if (adding) {
        // While the adder is shown, Escape clears the flag and brings the grid back, the same as
        // onBack.
        EscapeCloses { adding = false }
        AddSkinPanel(
            onBack = { adding = false },
            onStatus = actions.onStatus,
            modifier = Modifier.fillMaxWidth(),
            modal = false
        )
        // This early return leaves out the entry building and the grid state below, so the lazy
        // grid state is forgotten and the scroll position starts over when the grid returns.
        return
    }

    // The fixed inputs restrict the list to owned entries sorted by popularity. The list isn't
    // remembered, so it is rebuilt on every recomposition, including when discovered bonuses
    // arrive.
    val entries = buildWardrobeEntries(
        section, bundles = emptyList(),
        summonerIds = emptySet(),
        data = store, mojang = MojangCapeState.Idle, signedInName = "",
        sort = WardrobeSort.Popular, ownedOnly = true, discovered = discovered
    )
    val grid = rememberLazyGridState()
    // The arguments are positional, so their order must match WardrobeGrid's parameter list
    // exactly, since lambdas of the same shape could be swapped without a compile error. Only the
    // add callback, the outfit and skin activations (each mapped to a selection by id) and
    // onStatus do anything; every other input is empty or a no-op.
    WardrobeGrid(
        entries,
        grid,
        emptySet(),
        emptySet(),
        selection,
        emptyMap(),
        emptyMap(),
        false,
        Modifier.fillMaxSize(),
        { null },
        { },
        { },
        { },
        { _, _ -> },
        { },
        { _, _ -> },
        { _, _ -> },
        { _, _ -> },
        { },
        { },
        { },
        { },
        // +Add swaps the grid for the inline adder.
        { adding = true },
        { actions.onSelect(WardrobeSelection.Outfit(it.id)) },
        { actions.onSelect(WardrobeSelection.Skin(it.id)) },
        actions.onStatus,
        LIBRARY_COLUMNS,
    )
}

/**
 * The Emote-wheel tab, an inline pane: the contextual banner (when a keybind is
 * unassigned), the slot strip, and the slot-filling picker.
 */
@Composable
private fun WheelPane(wheelSlot: Int?, picker: PickerModel?, refreshKey: Int, actions: DrawerActions) {
    // The warning is computed once per refreshKey, so a keybind change shows up here only after
    // the caller changes refreshKey.
    val warning = remember(refreshKey) { emoteKeybindWarning() }
    PanelPageColumn {
        // Inline, only when a keybind actually needs assigning: a one-tap deep
        // link into OneConfig's keybind page.
        if (warning != null) {
            WardrobeBanner(warning, "View keybinds") { OneConfigUI.open(KEYBINDS_PAGE) }
        }
        // The slot index belongs to the caller: a choice goes out through onSelectSlot and comes
        // back in as wheelSlot.
        EmoteWheelEditor(
            slot = wheelSlot,
            onSelectSlot = actions.onSelectSlot,
            modifier = Modifier.fillMaxWidth(),
            modal = false
        )
        // The slot-filling picker, bounded in height so it scrolls inside the drawer.
        if (picker != null) {
            // A null wheelSlot gives the heading "Add an emote", and any chosen slot gives the
            // per-slot heading.
            PanelSection(if (wheelSlot == null) "Add an emote" else "Pick an emote for this slot") {
                SlotPicker(picker, Modifier.fillMaxWidth().height(WheelPickerHeight))
            }
        }
    }
}
