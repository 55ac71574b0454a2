/*
 * Cleanup for a disposable effect: on disposal, if hovered was true, it calls the callback's
 * latest value with the entry and false.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class TryOnWhileHoveredDispose(
    private val hovered: Boolean,
    private val entry: PickerEntry,
    private val callback: State<(PickerEntry, Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        if (hovered) callback.value.invoke(entry, false)
    }

}
