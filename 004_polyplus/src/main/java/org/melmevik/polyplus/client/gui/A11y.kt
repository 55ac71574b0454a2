package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import org.melmevik.oneconfig.api.ui.v1.components.focusRegion
import org.melmevik.oneconfig.api.ui.v1.components.focusRoot

/**
 * Keyboard focus and accessibility helpers built on OneConfig's
 * focus regions.
 */

/** Is [this] a key-down for the Tab key? */
private fun KeyEvent.isTabDown(): Boolean =
    type == KeyEventType.KeyDown && key == Key.Tab

/**
 * Move keyboard focus one step, either forward (Tab) or backward
 * (Shift + Tab). If the first move fails, focus is cleared and the
 * move is tried once more. Returns whether focus moved.
 */
fun FocusManager.moveTabFocus(backward: Boolean): Boolean {
    val direction = if (backward) FocusDirection.Previous else FocusDirection.Next
    if (moveFocus(direction)) return true
    // Clearing lets the retry start with nothing focused instead of from the stuck item. Its
    // result is what gets returned.
    clearFocus()
    return moveFocus(direction)
}

/**
 * Handles [Key.Tab] (and Shift + Tab for [FocusDirection.Previous])
 * through [moveTabFocus], so a move that has nowhere to go restarts
 * from a cleared focus. The key event is consumed only when focus
 * moved.
 */
fun Modifier.wrapTabFocus(): Modifier = composed {
    // Read here because a composition local can't be read inside the key callback, which only
    // captures the value.
    val focus = LocalFocusManager.current
    // Non-Tab keys and failed moves return false, so the event is left unconsumed for other
    // handlers.
    onKeyEvent { event ->
        event.isTabDown() && focus.moveTabFocus(event.isShiftPressed)
    }
}

/**
 * Tags [this] container as a OneConfig focus region, keyed by the
 * ordinal of [region].
 */
fun Modifier.a11yRegion(region: A11yRegion): Modifier =
    focusRegion(region.ordinal)

/**
 * Makes [this] container the focus root: reports its focus changes
 * to [LobbyA11y], tracks it with [trackScreenFocus] and marks it as
 * OneConfig's focus root.
 */
fun Modifier.a11yRoot(): Modifier = composed {
    DisposableEffect(Unit) {
        // Reports loss of focus on removal, so LobbyA11y is not left treating a removed root as
        // focused.
        onDispose { LobbyA11y.rootFocusChanged(false) }
    }
    onFocusChanged { state ->
        LobbyA11y.rootFocusChanged(state.hasFocus)
    }
        .trackScreenFocus()
        .focusRoot()
}

/**
 * Report gaining or losing keyboard focus into [ScreenFocus].
 * `token` is a unique key remembered per composition; a
 * DisposableEffect drops it when the component leaves the
 * composition.
 */
fun Modifier.trackScreenFocus(): Modifier = composed {
    // A fresh identity object per composition, so tokens from separate uses never compare equal.
    val token = remember { Any() }
    DisposableEffect(token) {
        // Without this, a component removed while focused would stay reported as focused in
        // ScreenFocus.
        onDispose { ScreenFocus.changed(token, false) }
    }
    onFocusChanged { state ->
        ScreenFocus.changed(token, state.hasFocus)
    }
}
