/*
 * Zero-argument click handler for one grid tile; each call forwards its entry along with the
 * callback, last-click key, last-click time and current model state to pickerGridClick.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class PickerGridTileClick(
    private val entry: PickerEntry,
    private val onTileClick: (PickerEntry) -> Unit,
    private val lastClickKey: MutableState<String?>,
    private val lastClickAt: MutableLongState,
    private val current: State<PickerModel>,
) : () -> Unit {
    override fun invoke() = pickerGridClick(onTileClick, lastClickKey, lastClickAt, current, entry)
}
