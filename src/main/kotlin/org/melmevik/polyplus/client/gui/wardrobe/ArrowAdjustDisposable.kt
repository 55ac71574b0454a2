/*
 * Ends an arrow-key editing session on disposal; the callback in done runs only when dirty is set,
 * so an untouched editor commits nothing.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Runs [done] when the editor leaves composition, but only if [dirty] shows that an arrow step changed something.
 */
class ArrowAdjustDisposable(private val dirty: MutableState<Boolean>, private val done: State<() -> Unit>) : DisposableEffectResult {
    override fun dispose() {
        if (dirty.value) done.value()
    }
}
