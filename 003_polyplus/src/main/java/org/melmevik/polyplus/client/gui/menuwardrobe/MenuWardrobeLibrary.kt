/*
 * Builds the wardrobe library drawer UI: a tab row that picks a WardrobeView, and a drawer that
 * shows a title bar with a close button above the content for that view. Outfits and Skins both
 * render an owned-only grid. Wheel renders the emote wheel editor, with a keybind warning banner
 * above it when one applies. History renders the history screen. User choices leave through the
 * DrawerActions callbacks, and the refreshKey and historyKey parameters let callers force warnings
 * or history to be recomputed.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.OneConfigUI
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.panel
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

/** Tab row for switching between the wardrobe views. */
@Composable
fun ViewTabs(active: WardrobeView?, onSelect: (WardrobeView) -> Unit, modifier: Modifier) = Row(
    modifier.panel(16.dp).padding(6.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.Top,
) {
    // Tabs follow the enum's declaration order; a null active highlights no tab.
    WardrobeView.entries.forEach { view ->
        ViewTab(view, view == active) { onSelect(view) }
    }
}

@Composable
private fun ViewTab(view: WardrobeView, active: Boolean, onClick: () -> Unit) {
    // The same interaction source is handed to hoverable below, which is what makes hovered track
    // the pointer.
    val (interaction, hovered) = rememberSocialHover()
    Box(
        Modifier.fillMaxHeight()
            .listRow(active, hovered)
            .hoverable(interaction)
            .clickableWithSound(onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Text colour takes the same active and hovered pair as listRow's background, so the two
        // always change together.
        Label(view.label, 12.sp, color = rowText(active, hovered), fontWeight = FontWeight.Medium)
    }
}

/** Drawer panel with a title bar and the content of the selected view. */
@Composable
fun LibraryDrawer(
    view: WardrobeView,
    selection: WardrobeSelection?,
    wheelSlot: Int?,
    store: WardrobeStoreData,
    ownedIds: Set<Int>,
    refreshKey: Int,
    historyKey: Int,
    actions: DrawerActions,
    modifier: Modifier,
) = Column(
    modifier.panel(16.dp).padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
    horizontalAlignment = Alignment.Start,
) {
    // The title takes weight 1f, which pushes the close button to the end of this fixed-height
    // row.
    Row(Modifier.fillMaxWidth().height(28.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        PanelTitle(view.title, Modifier.weight(1f))
        OutlineIconButton("close.svg", onClick = actions.onClose)
    }
    // Outfits and Skins share LibraryGrid and differ only in section; Wheel and History use their
    // own inputs and ignore selection.
    when (view) {
        WardrobeView.Outfits -> LibraryGrid(WardrobeSection.Outfits, selection, store, actions)
        WardrobeView.Skins -> LibraryGrid(WardrobeSection.Skins, selection, store, actions)
        WardrobeView.Wheel -> WheelPane(wheelSlot, store, refreshKey, actions)
        // History gets only ownedIds and historyKey, so it does not take part in selection or
        // forward actions.
        WardrobeView.History -> HistoryScreen(ownedIds, historyKey, collapsed = false)
    }
}

/** Grid of owned entries for a section; picking an outfit or skin forwards it to the drawer's actions. */
@Composable
private fun LibraryGrid(section: WardrobeSection, selection: WardrobeSelection?, store: WardrobeStoreData, actions: DrawerActions) {
    // Keying on section resets the flag when switching between Outfits and Skins, so an open add
    // panel does not carry over to the other tab.
    var adding by remember(section) { mutableStateOf(false) }
    if (adding) {
        // The nested AddSkinPanel replaces the grid while open, so its return button (or
        // Escape) backs out a level to the library.
        EscapeCloses { adding = false }
        AddSkinPanel({ adding = false }, actions.onStatus, Modifier.fillMaxWidth(), collapsed = false)
        // Returning early keeps the grid out of composition while the add panel fills the drawer.
        return
    }
    // Only owned entries are requested, sorted by popularity; the other filter inputs are left
    // empty here.
    val entries = buildWardrobeEntries(
        section, emptyList(), emptySet(), store, MojangCapeState.Idle, "", WardrobeSort.Popular, ownedOnly = true,
    )
    // Most callbacks are no-ops. Only adding, picking an outfit or skin (wrapped into a
    // WardrobeSelection), and status messages reach this pane or its actions.
    WardrobeGrid(
        entries, rememberLazyGridState(), emptySet(), emptySet(), selection, emptyMap(), emptyMap(), false,
        Modifier.fillMaxSize(),
        { null }, {}, {}, {},
        { _, _ -> }, {}, { _, _ -> },
        { _, _ -> }, { _, _ -> },
        {}, {}, {}, {},
        { adding = true },
        { actions.onSelect(WardrobeSelection.Outfit(it.id)) },
        { actions.onSelect(WardrobeSelection.Skin(it.id)) },
        actions.onStatus,
        LIBRARY_COLUMNS,
    )
}

@Composable
private fun WheelPane(wheelSlot: Int?, store: WardrobeStoreData, refreshKey: Int, actions: DrawerActions) {
    // The warning is recomputed only when refreshKey changes, so the caller bumps it to re-check
    // keybinds.
    val warning = remember(refreshKey) { emoteKeybindWarning() }
    val byType = store.byType
    val popular = store.popular
    val newest = store.newest
    // Reading the three collections into locals makes them the remember keys, so covers is rebuilt
    // only when one of those references changes.
    val covers = remember(byType, popular, newest) { store.coversByVariant() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        if (warning != null) {
            // The banner's button opens the OneConfig keybinds page.
            WardrobeBanner(warning, "View keybinds") { OneConfigUI.open(KEYBINDS_PAGE) }
        }
        // covers::get serves as the lookup from variant to cover, and slot picks go straight to
        // actions.onSelectSlot.
        EmoteWheelEditor(wheelSlot, covers::get, actions.onSelectSlot, Modifier.fillMaxWidth(), collapsed = false)
    }
}

/**
 * Page id passed to OneConfigUI.open by the warning banner.
 */
private const val KEYBINDS_PAGE = "oneconfig:keybinds"
/**
 * Column count that LibraryGrid hands to WardrobeGrid.
 */
private const val LIBRARY_COLUMNS = 3
internal val LibraryWidth = 470.dp
internal val WheelWidth = 340.dp
