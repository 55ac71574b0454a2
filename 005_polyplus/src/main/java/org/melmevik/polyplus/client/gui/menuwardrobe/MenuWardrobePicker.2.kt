/*
 * Renders a searchable, filterable picker for one cosmetic slot and sends keyboard, controller and
 * pointer input to helper functions. The query, filter, cursor and grid scroll state are keyed on
 * model.type, so switching slots resets them, while the focus requester and grid-focus flag
 * persist. Entries are refiltered from the model's full list on every recomposition. The grid box
 * asks for focus each time the slot type changes, and key events go to onKey, which reads the
 * newest model through a State holder.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import org.melmevik.compose.host.controller.controllerArrows
import org.melmevik.design.ui.components.Badge
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.SearchField
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
import org.melmevik.polyplus.client.gui.lobbyshell.Segmented

// Picker for one cosmetic slot: a search field and filter segments above a grid of entries
// that can be navigated by keyboard or controller, followed by an optional status badge and the footer.
@Composable
fun SlotPicker(model: PickerModel, modifier: Modifier = Modifier) {
    // remember(model.type) discards this state and starts from an empty query whenever the slot
    // type changes.
    val query = remember(model.type) { mutableStateOf("") }
    val filter = remember(model.type) { mutableStateOf(PickerFilter.All) }
    val cursor = remember(model.type) { mutableStateOf(model.selected?.key) }
    // Not keyed on the type, so the focus flag and requester below outlive a slot change.
    val gridFocused = remember { mutableStateOf(false) }
    val grid = remember(model.type) { LazyGridState() }
    val focus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // onKey gets this State rather than the model itself, so a key press handled after
    // recomposition still sees the latest model.
    val current = rememberUpdatedState(model)

    // Filtering uses the full model.entries list, so clearing the query or filter brings every
    // entry back.
    val entries = model.entries.filter { matches(it, selectedFilter(filter), queryText(query)) }

    // Moves the cursor onto a newly selected key; a null selection leaves the cursor where it was.
    LaunchedEffect(model.selected?.key) {
        model.selected?.key?.let { setCursorKey(cursor, it) }
    }
    LaunchedEffect(model.type) {
        // runCatching absorbs the failure when the requester isn't attached, as when the slot has
        // no entries and the grid box isn't composed.
        runCatching { focus.requestFocus() }
    }

    Column(modifier.fillMaxSize()) {
        // Checks the unfiltered list, so search and filters are hidden only when the slot has no
        // entries at all.
        if (model.entries.isEmpty()) {
            EmptySlot(model, Modifier.fillMaxWidth().weight(1f))
        } else {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(CustomizeKit.sectionGap)) {
                SearchField(
                    query = queryText(query),
                    onQuery = { onQueryChange(query, it) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "Search ${model.type.displayName.lowercase()}",
                    size = ControlSize.Regular,
                )
                Segmented(
                    options = PickerFilters,
                    selected = selectedFilter(filter),
                    onSelect = { onFilterChange(filter, it) },
                    label = { filterLabel(it) },
                )
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(top = CustomizeKit.sectionGap)
                    .focusRequester(focus)
                    .onPreviewKeyEvent {
                        onKey(gridFocused, scope, grid, current, filter, query, cursor, it)
                    }
                    .onFocusChanged { onGridFocus(gridFocused, it) }
                    .controllerArrows()
                    .focusable(),
            ) {
                // When onMarketplace is set, the grid is still drawn even with zero matches, and
                // NoMatches is placed 140dp below its top instead.
                if (entries.isEmpty() && model.onMarketplace == null) {
                    NoMatches(Modifier.fillMaxSize())
                } else {
                    PickerGrid(
                        model = model,
                        entries = entries,
                        grid = grid,
                        cursor = cursorKey(cursor),
                        gridFocused = gridIsFocused(gridFocused),
                        onCursor = { onCursorSelect(cursor, it) },
                        onEntry = { onEntryActivated(this, cursor, focus, it) },
                    )
                    if (entries.isEmpty()) NoMatches(Modifier.fillMaxWidth().padding(top = 140.dp))
                }
            }
        }
        // A badge row appears only when the model carries a non-null status.
        model.status?.let {
            Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
                Badge(it, muted = true)
            }
        }
        PickerFooter(model)
    }
}
