/*
 * Lays out the marketplace's three columns as composables that read and write one shared
 * MarketplaceState. PreviewColumn shows the cart pane instead of the try-on preview while
 * state.showCart is set, and MarketBody's cart button flips that flag, so the two columns change
 * together. MarketBody writes the search text into state.query and draws the entries it is given,
 * sending the grid's selection, variant, cart and purchase events back into state. CategoryRail
 * draws one row per RailEntry, and each entry carries its own active flag, count and click action.
 */
package org.melmevik.polyplus.client.gui.marketplace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.SearchField
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.PageTitle
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.rowFrame
import org.melmevik.polyplus.client.gui.lobbyshell.rowInk
import org.melmevik.polyplus.client.gui.lobbyshell.rowMuted
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeBanner
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeCartPane
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeEntry
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeGrid

// The marketplace's three columns (MarketplaceLayout): the try-on preview, the store's grid and
// the rail of its sections.

/**
 * The left column: the avatar trying on the look and the picked item (the cart in its place while
 * the cart is open, as the wardrobe shell shows it), and the way to the wardrobe.
 */
@Composable
internal fun PreviewColumn(state: MarketplaceState, onWardrobe: () -> Unit, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The cart pane and the preview both take weight(1f), so switching between them leaves the
        // Wardrobe button in the same place.
        if (state.showCart) Box(Modifier.weight(1f).fillMaxWidth()) {
            // Closing sets showCart to false, which brings the preview back. Removing deletes
            // every cart entry whose key matches, so duplicate keys leave together.
            WardrobeCartPane(state.cart, null, { state.showCart = false }, { key -> state.cart.removeAll { it.key == key } }, state::checkout)
        } else TryOnPreview(state, Modifier.weight(1f).fillMaxWidth())
        TextButton("Wardrobe", onClick = onWardrobe, modifier = Modifier.fillMaxWidth(), size = ControlSize.Large, icon = "wardrobe")
    }
}

/**
 * The centre column: back, title, search and the cart, the page's notice, and the store's entries
 * in the wardrobe's grid; its cards select, fit, add to the cart and buy through [state].
 */
@Composable
internal fun MarketBody(state: MarketplaceState, grid: LazyGridState, entries: List<WardrobeEntry>, onBack: () -> Unit, modifier: Modifier) {
    Column(modifier.panel().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BackButton(onBack)
            PageTitle("Marketplace", Modifier.weight(1f))
            // Every keystroke goes straight into state.query.
            SearchField(state.query, { state.query = it }, Modifier.width(220.dp), placeholder = "Search the store")
            // The label counts cart entries, so two entries show "Cart (2)". Primary style marks
            // the cart as open.
            TextButton(
                "Cart (${state.cart.size})",
                onClick = { state.showCart = !state.showCart },
                icon = "cart",
                style = if (state.showCart) ControlStyle.Primary else ControlStyle.Secondary,
            )
        }
        // Dismiss sets the notice to null, which removes the banner. Any later notice, including
        // one sent through the grid's onStatus, brings it back.
        state.notice?.let { notice -> WardrobeBanner(notice, "Dismiss") { state.notice = null } }
        // The empty state takes weight(1f), so it fills the space the grid would use.
        if (entries.isEmpty()) {
            EmptyState("Nothing matches", Modifier.weight(1f).fillMaxWidth(), "Try another search or clear the filters.") {
                TextButton("Clear search", onClick = state::clearSearch)
            }
            // Leaving the column early means the grid is not composed when there are no entries.
            return@Column
        }
        // cartKeys is rebuilt from the cart on each recomposition, so the cards see additions and
        // removals at once. variantPicks stays empty because store picks travel through
        // storeVariantPicks.
        WardrobeGrid(
            entries = entries,
            state = grid,
            ownedIds = state.ownedIds,
            cartKeys = state.cart.mapTo(HashSet()) { it.key },
            selection = state.selection,
            variantPicks = emptyMap(),
            storeVariantPicks = state.variantPicks,
            mojangBusy = false,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            // The store lists no owned items, Mojang capes or library entries: those callbacks stay empty.
            coverFor = { null },
            onOwned = {},
            onClickOwned = {},
            onPreviewOwned = {},
            onSelectVariant = { _, _ -> },
            onShop = state::select,
            onPickStoreVariant = state::pickVariant,
            onAddToCart = state::addToCart,
            onBuyNow = state::buy,
            onMojang = {},
            onPreviewMojang = {},
            onBundle = state::selectBundle,
            onBuyBundle = state::buyBundle,
            onLibraryAction = {},
            onSelectOutfit = {},
            onSelectSkin = {},
            onStatus = { state.notice = it },
            onConsent = null,
        )
    }
}

/** The right column: the store's sections with their item counts; a click scrolls the grid to one. */
@Composable
internal fun CategoryRail(rail: List<RailEntry>, modifier: Modifier) {
    // Rows are spaced only 2 dp apart, so the rail reads as one list under its title.
    Column(modifier.panel().padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        PanelTitle("Categories", Modifier.padding(bottom = 6.dp))
        // Rows follow the order of the rail list, with no sorting here.
        rail.forEach { entry -> RailRow(entry) }
    }
}

@Composable
private fun RailRow(entry: RailEntry) {
    // remember keeps one interaction source across recompositions, so the hover flag survives
    // redraws. The same source feeds both hoverable and clickable.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // clickable gets a null indication, so the row's active and hovered look comes only from
    // rowFrame.
    Row(
        Modifier
            .fillMaxWidth()
            .rowFrame(entry.active, hovered)
            .hoverable(source)
            .clickable(source, null, onClick = entry.onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) with maxLines = 1 lets a long label take the leftover width on one line, so
        // the count stays at the right edge.
        Text(entry.label, Modifier.weight(1f), color = rowInk(entry.active), maxLines = 1)
        // The count uses the muted ink for the same active state as the label beside it.
        Text(entry.count.toString(), color = rowMuted(entry.active))
    }
}
