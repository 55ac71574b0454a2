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
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.SearchField
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
import org.melmevik.polyplus.client.gui.lobbyshell.PanelHint
import org.melmevik.polyplus.client.gui.lobbyshell.Segmented

/**
 * Picker body for browsing the wardrobe entries of one cosmetic type.
 *
 * Renders, in order:
 *  - A search field and filter chips, with an optional note below them.
 *  - A grid of the entries matching the current filter and query.
 *  - An optional status badge.
 *  - A footer.
 */
@Composable
fun SlotPicker(model: PickerModel, modifier: Modifier = Modifier) {
    // The key handler reads the model through this state, so a key event handled later still sees
    // the newest model rather than the one captured when the modifier was built.
    val latestModel = rememberUpdatedState(model)
    // Keyed on the type, so switching type resets the query, filter, cursor and scroll position,
    // while recompositions for the same type keep them.
    val searchQuery = remember(model.type) { mutableStateOf("") }
    val filter = remember(model.type) { mutableStateOf(PickerFilter.All) }
    val cursorKey = remember(model.type) { mutableStateOf(model.selected?.key) }
    val gridState = remember(model.type) { LazyGridState() }
    // Not keyed on the type, because the same requester is reattached to the box and asked for
    // focus again for each type.
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()

    val filters = filtersFor(model.type)

    val visible = model.entries.filter { matches(it, filter.value, searchQuery.value) }

    val currentSelected = model.selected
    val currentSelectedKey = currentSelected?.key
    // Move the cursor to the selected entry whenever the selection changes.
    LaunchedEffect(currentSelectedKey) {
        model.selected?.key?.let { cursorKey.value = it }
    }
    // With no entries the focusable box is not composed, so the requester is unattached and
    // requestFocus throws; runCatching ignores that case.
    LaunchedEffect(model.type) { runCatching { focusRequester.requestFocus() } }

    Column(modifier = modifier.fillMaxSize()) {
        // With no entries, search and key handling are skipped, but the status and footer still
        // show.
        if (model.entries.isEmpty()) {
            EmptySlot(model = model, modifier = Modifier.fillMaxWidth().weight(1f))
        } else {
            // Search field and filter chips above the grid.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(CustomizeKit.sectionGap),
            ) {
                SearchField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "Search ${model.type.displayName.lowercase()}",
                    size = ControlSize.Regular,
                )
                Segmented(
                    options = filters,
                    selected = filter.value,
                    onSelected = { filter.value = it },
                    label = { it.label },
                )
                val note = model.note
                if (note != null) {
                    PanelHint(text = note)
                }
            }

            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(top = CustomizeKit.sectionGap)
                    .focusRequester(focusRequester)
                    .onPreviewKeyEvent { event -> slotPickerOnKey(scope, gridState, latestModel, filter, searchQuery, cursorKey, event) }
                    .focusable(),
            ) {
                // When a marketplace action exists, the grid is still shown with no matching
                // entries, and the no-matches text sits 140dp below its top.
                if (visible.isEmpty() && model.onMarketplace == null) {
                    NoMatches(modifier = Modifier.fillMaxSize())
                } else {
                    PickerGrid(
                        model = model,
                        entries = visible,
                        grid = gridState,
                        selectedKey = cursorKey.value,
                        onSelect = { slotPickerSelect(this, cursorKey, focusRequester, it) },
                    )
                    if (visible.isEmpty()) {
                        NoMatches(modifier = Modifier.fillMaxWidth().padding(top = 140.dp))
                    }
                }
            }
        }

        val status = model.status
        if (status != null) {
            Box(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Badge(text = status, compact = true)
            }
        }
        PickerFooter(model)
    }
}
