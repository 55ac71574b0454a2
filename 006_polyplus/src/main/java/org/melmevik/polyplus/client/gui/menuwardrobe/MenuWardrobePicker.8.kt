package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon

/**
 * Placeholder tile content: a small plus icon in the theme's secondary text color.
 */
@Composable
fun SlotPlaceholder() {
    val theme = OneConfigTheme.current
    ThemedIcon("plus", theme.textColorSecondary, 14.dp)
}

/**
 * Moves the keyboard cursor [delta] cells through the filtered entries - no wrap, clamped to
 * the first and last cell - picks the new entry unless the picker feeds the wheel, and scrolls
 * it into view. A cursor that isn't in the filtered entries starts again from the first cell.
 */
private fun slotPickerMove(
    scope: CoroutineScope,
    grid: LazyGridState,
    current: State<PickerModel>,
    filter: MutableState<PickerFilter>,
    query: MutableState<String>,
    cursor: MutableState<String?>,
    delta: Int,
) {
    val target = current.value
    val shown = target.entries.filter { it.matches(filter.value, query.value) }
    if (shown.isEmpty()) return
    // The anchor falls back from the cursor to the selected entry, then to the target's key.
    val anchor = cursor.value ?: target.selected?.key ?: target.target?.key
    val from = shown.indexOfFirst { it.key == anchor }
    // A cursor missing from the filtered list restarts at cell 0. Otherwise the step is clamped:
    // from index 1 with delta -3, -2 becomes 0, and on 5 entries index 4 plus 3 stays at 4.
    val next = if (from < 0) 0 else (from + delta).coerceIn(0, shown.lastIndex)
    val entry = shown[next]
    cursor.value = entry.key
    // A picker that feeds the wheel only moves the cursor here, and Enter does the pick.
    if (!target.picksToWheel) target.onPick(entry)
    // next indexes the filtered list, so the grid must show the same entries in the same order.
    revealItem(scope, grid, next)
}

/**
 * Confirms the cursor: a picker that feeds the wheel picks the entry under the cursor,
 * otherwise the model is applied unless it is already equipped. Returns false (the key stays
 * unconsumed) when there's nothing to pick or apply.
 */
private fun slotPickerConfirm(
    current: State<PickerModel>,
    cursor: MutableState<String?>,
): Boolean {
    val target = current.value
    if (target.picksToWheel) {
        // This looks up all entries, not just the filtered ones. A null or unknown cursor returns
        // false.
        target.onPick(target.entries.firstOrNull { it.key == cursor.value } ?: return false)
        return true
    }
    val action = target.applyAction() ?: return false
    // An already equipped model returns false, so Enter stays unconsumed.
    if (action == ApplyAction.Equipped) return false
    target.onApply()
    return true
}

/**
 * Grid keyboard map: arrows move the cursor (up and down by a row of three cells), Enter
 * confirms; every other key stays unconsumed.
 */
private fun slotPickerOnKey(
    scope: CoroutineScope,
    grid: LazyGridState,
    current: State<PickerModel>,
    filter: MutableState<PickerFilter>,
    query: MutableState<String>,
    cursor: MutableState<String?>,
    event: KeyEvent,
): Boolean {
    // Key-up events return false, so a press is handled once.
    if (event.type != KeyEventType.KeyDown) return false
    return when (event.key) {
        Key.DirectionLeft -> { slotPickerMove(scope, grid, current, filter, query, cursor, -1); true }
        Key.DirectionRight -> { slotPickerMove(scope, grid, current, filter, query, cursor, 1); true }
        Key.DirectionUp -> { slotPickerMove(scope, grid, current, filter, query, cursor, -3); true }
        Key.DirectionDown -> { slotPickerMove(scope, grid, current, filter, query, cursor, 3); true }
        Key.Enter, Key.NumPadEnter -> slotPickerConfirm(current, cursor)
        else -> false
    }
}

/**
 * Routes one grid click. Every click goes to [onTileClick] and records time+identity. A picker
 * that feeds the wheel picks on every click; otherwise a single click picks, and a second click
 * on the SAME entry within 400 ms applies it when it is the selected one and the model doesn't
 * unequip.
 */
private fun pickerGridClick(
    onTileClick: (PickerEntry) -> Unit,
    lastClickKey: MutableState<String?>,
    lastClickAt: MutableLongState,
    current: State<PickerModel>,
    entry: PickerEntry,
) {
    val target = current.value
    val now = System.currentTimeMillis()
    // A double click needs the same key and at most 400 ms between clicks, inclusive.
    val isDouble = lastClickKey.value == entry.key &&
        now - lastClickAt.longValue <= 400L
    lastClickKey.value = entry.key
    lastClickAt.longValue = now
    // onTileClick runs before any pick or apply, on double clicks too.
    onTileClick(entry)
    if (target.picksToWheel) {
        target.onPick(entry)
        return
    }
    if (!isDouble) {                                // single click: pick
        target.onPick(entry)
        return
    }
    // double click: reset the pair, then apply if the clicked entry is the selected one
    lastClickKey.value = null
    // Only the selected entry can be applied this way, and never by a model that unequips.
    if (target.selected?.key == entry.key && !target.unequips) {
        target.onApply()
    }
}
