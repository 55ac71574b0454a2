// Stand-in for the maker's compose host back stack (org.melmevik.compose, not served): what Back
// (Escape) closes first: the topmost open popup or menu on OneConfig's escape stack.
package org.melmevik.compose.host

import org.melmevik.oneconfig.api.ui.v1.components.EscapeStack

object BackStack {
    /** Closes the topmost open popup; false when there is none, so the screen handles Back itself. */
    fun dispatch(): Boolean = EscapeStack.closeTop()
}
