/*
 * Handles input for a slot picker grid: key and controller events move a string cursor or confirm
 * the entry under it, tile clicks pick entries and detect double clicks, and hovered tiles are
 * tried on. The cursor holds either an entry key or "get-more", which stands for the marketplace
 * tile. Confirm and click both read the current PickerModel from State and act through its onPick,
 * onApply and onMarketplace callbacks. The grid-focus flag, the cursor and the last-click key and
 * time are shared state that gate later input.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import org.melmevik.compose.host.controller.isFromController

/** Confirms the entry under the grid cursor: opens the marketplace on the get-more tile, picks an
 *  entry that is not yet selected, otherwise applies the selection unless it is already equipped. */
private fun slotPickerConfirm(current: State<PickerModel>, cursor: MutableState<String?>): Boolean {
    val model = slotPickerModel(current)
    // When there is no onMarketplace callback, this returns false, so the Enter press is left
    // unconsumed.
    if (slotPickerCursor(cursor) == "get-more") {
        val open = model.onMarketplace ?: return false
        open()
        return true
    }
    val entry = model.entries.firstOrNull { it.key == slotPickerCursor(cursor) }
    // In wheel mode, any entry matching the cursor is picked, even one already selected. A cursor
    // that matches no entry yields false.
    if (model.picksToWheel) return entry?.let { model.onPick(it); true } ?: false
    // Picking comes before applying. Example: with A selected and the cursor on B, Enter picks B;
    // a second Enter, with B now selected, falls through to the apply step.
    if (entry != null && entry.key != model.selected?.key) { model.onPick(entry); return true }
    val action = model.applyAction() ?: return false
    // A null action or Equipped means there is nothing to apply, so the event is not consumed.
    if (action == ApplyAction.Equipped) return false
    model.onApply()
    return true
}

/** Keyboard handling for the slot picker: arrow keys move a grid cursor, Enter confirms.
 *  Controller presses only move the cursor while the grid has focus. */
private fun slotPickerOnKey(
    gridFocused: MutableState<Boolean>,
    scope: CoroutineScope,
    grid: LazyGridState,
    current: State<PickerModel>,
    filter: MutableState<PickerFilter>,
    query: MutableState<String>,
    cursor: MutableState<String?>,
    event: KeyEvent,
): Boolean {
    // Only key-down counts, so each press acts once and the release is ignored.
    if (event.type != KeyEventType.KeyDown) return false
    val controller = event.isFromController()
    // Controller presses navigate only while the grid is focused.
    val navigates = !controller || slotPickerGridFocused(gridFocused)
    return when (event.key) {
        // Horizontal moves step by one entry and vertical moves by three. When navigation is gated
        // off, the expression is false and the event propagates.
        Key.DirectionLeft -> navigates && slotPickerMove(scope, grid, current, filter, query, cursor, -1, controller)
        Key.DirectionRight -> navigates && slotPickerMove(scope, grid, current, filter, query, cursor, +1, controller)
        Key.DirectionUp -> navigates && slotPickerMove(scope, grid, current, filter, query, cursor, -3, controller)
        Key.DirectionDown -> navigates && slotPickerMove(scope, grid, current, filter, query, cursor, +3, controller)
        // Enter needs grid focus whatever the source device, unlike the arrow keys, which always
        // navigate from a keyboard.
        Key.Enter, Key.NumPadEnter -> slotPickerGridFocused(gridFocused) && slotPickerConfirm(current, cursor)
        else -> false
    }
}

private fun pickerGridModel(current: State<PickerModel>): PickerModel = current.value

private fun pickerGridLastClickKey(lastClickKey: MutableState<String?>): String? = lastClickKey.value
private fun setPickerGridLastClickKey(lastClickKey: MutableState<String?>, value: String?) = run { lastClickKey.value = value }

private fun pickerGridLastClickAt(lastClickAt: MutableLongState): Long = lastClickAt.longValue
private fun setPickerGridLastClickAt(lastClickAt: MutableLongState, value: Long) = run { lastClickAt.longValue = value }

/**
 * Tile click in the picker grid. A single click picks the entry. A second click on the same tile
 * within 400 ms applies it when it is the selected entry and the slot does not unequip.
 */
internal fun pickerGridClick(
    onTileClick: (PickerEntry) -> Unit,
    lastClickKey: MutableState<String?>,
    lastClickAt: MutableLongState,
    current: State<PickerModel>,
    entry: PickerEntry,
) {
    val now = System.currentTimeMillis()
    // Example: clicking A at 1000 ms and again at 1350 ms gives 350 ≤ 400, a double click; a
    // second click at 1450 ms gives 450, a single click.
    val doubleClick = pickerGridLastClickKey(lastClickKey) == entry.key &&
        now - pickerGridLastClickAt(lastClickAt) <= 400L
    // The key and time are recorded before any callback runs, so the next click compares against
    // this one.
    setPickerGridLastClickKey(lastClickKey, entry.key)
    setPickerGridLastClickAt(lastClickAt, now)
    onTileClick(entry)
    val model = pickerGridModel(current)
    when {
        // In wheel mode every click picks, and the double-click result is not used.
        model.picksToWheel -> model.onPick(entry)
        // First click on a tile: pick it.
        !doubleClick -> model.onPick(entry)
        // Second click on the same tile: apply it if it is the selected entry.
        else -> {
            // Clearing the key makes a third quick click count as a single click again, not as
            // another double.
            setPickerGridLastClickKey(lastClickKey, null)
            // A double click on an entry that is not selected, or on a slot that unequips, does
            // nothing beyond onTileClick.
            if (model.selected?.key == entry.key && !model.unequips) model.onApply()
        }
    }
}

/** Key of a grid entry. */
private fun pickerGridEntryKey(it: PickerEntry): Any = it.key

/** The marketplace tile at the end of the grid, highlighted while the cursor rests on it. */
@Composable
private fun LazyGridItemScope.PickerGridGetMoreItem(gridFocused: Boolean, cursor: String, open: () -> Unit) {
    // The tile is highlighted only while the grid has focus and the cursor is on it.
    GetMoreTile(gridFocused && cursor == "get-more", open)
}

private fun auraControlCustomOpen(customOpen: MutableState<Boolean>): Boolean = customOpen.value
private fun setAuraControlCustomOpen(customOpen: MutableState<Boolean>, value: Boolean) = run { customOpen.value = value }

/** Hover effect: tries the entry on while it is hovered. */
private fun DisposableEffectScope.tryOnWhileHoveredEffect(
    hovered: Boolean,
    entry: PickerEntry,
    callback: State<(PickerEntry, Boolean) -> Unit>,
): DisposableEffectResult {
    // The callback is read through State at call time, so disposal calls the latest callback. The
    // false call is made only if the true call was made at setup.
    if (hovered) tryOnWhileHoveredCallback(callback)(entry, true)
    return onDispose { if (hovered) tryOnWhileHoveredCallback(callback)(entry, false) }
}

private fun onSlotPickerQueryChange(query: MutableState<String>, it: String) = setSlotPickerQuery(query, it)

private fun onSlotPickerFilterChange(filter: MutableState<PickerFilter>, it: PickerFilter) = setSlotPickerFilter(filter, it)

private fun slotPickerFilterLabel(it: PickerFilter): String = it.label

/**
 * This focus flag gates Enter and controller navigation in slotPickerOnKey.
 */
private fun onSlotPickerGridFocusChanged(gridFocused: MutableState<Boolean>, it: FocusState) =
    setSlotPickerGridFocused(gridFocused, it.isFocused)

private fun onSlotPickerTileFocus(cursor: MutableState<String?>, it: PickerEntry) = setSlotPickerCursor(cursor, it.key)

private fun BoxScope.onSlotPickerEntryClick(cursor: MutableState<String?>, focus: FocusRequester, entry: PickerEntry) {
    // Any failure from requestFocus is swallowed, so the cursor update stays in place even if
    // focus cannot move.
    setSlotPickerCursor(cursor, entry.key); runCatching { focus.requestFocus() }
}
