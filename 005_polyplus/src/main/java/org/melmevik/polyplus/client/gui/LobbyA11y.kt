/*
 * Keeps one flag, written only by rootFocusChanged, and reports keyboard focus only while that
 * flag and A11y.keyboardMode are both true.
 */
package org.melmevik.polyplus.client.gui

import org.melmevik.design.ui.a11y.A11y

/**
 * Tracks whether the Compose root holds keyboard focus, for the lobby's own focus drawing.
 */
object LobbyA11y {
    private var rootFocused = false

    /** Keyboard mode is on and the Compose root has focus. */
    fun keyboardFocused(): Boolean = A11y.keyboardMode && rootFocused

    /** Per-frame hook; currently does nothing. */
    fun frame() {}

    internal fun rootFocusChanged(focused: Boolean) {
        rootFocused = focused
    }
}
