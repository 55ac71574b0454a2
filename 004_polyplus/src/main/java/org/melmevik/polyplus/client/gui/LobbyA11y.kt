/*
 * Reports keyboard focus only while keyboard mode is on and the lobby root holds focus.
 */
package org.melmevik.polyplus.client.gui

import org.melmevik.oneconfig.api.ui.v1.a11y.A11y

object LobbyA11y {
    fun keyboardFocused(): Boolean = A11y.keyboardMode && rootFocused

    fun frame() { }

    internal fun rootFocusChanged(focused: Boolean) {
        rootFocused = focused
    }

    /**
     * Starts false, so keyboardFocused() stays false until rootFocusChanged(true) is called.
     */
    private var rootFocused = false
}
