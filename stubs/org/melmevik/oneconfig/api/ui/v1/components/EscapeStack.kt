// Stand-in for OneConfig's escape stack (the maker's library, not served): what Escape closes
// first. Open popups and menus push their close action (EscapeCloses); the screen's Escape
// handler closes the topmost one before anything else.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.runtime.mutableStateListOf

object EscapeStack {
    private val open = mutableStateListOf<() -> Unit>()

    /** Whether a popup or menu is open to be closed by Escape. */
    val hasOpen: Boolean get() = open.isNotEmpty()

    /** Closes the topmost open popup; false when none is open. */
    fun closeTop(): Boolean {
        val top = open.lastOrNull() ?: return false
        open.removeAt(open.lastIndex)
        top()
        return true
    }

    internal fun push(close: () -> Unit) {
        open += close
    }

    internal fun remove(close: () -> Unit) {
        open.remove(close)
    }
}
