/*
 * Compose modifiers for keyboard focus. Tab and Shift+Tab move focus and wrap around at the ends.
 * Regions map to enum ordinals. The root and each tracked screen report gaining or losing focus to
 * LobbyA11y and ScreenFocus, and report false when they leave composition.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import org.melmevik.design.ui.components.focusRegion
import org.melmevik.design.ui.components.focusRoot

private fun KeyEvent.isTabDown(): Boolean =
	type == KeyEventType.KeyDown && key == Key.Tab

/**
 * Returns false only if focus still cannot move after clearing, for example when nothing is
 * focusable.
 */
fun FocusManager.moveTabFocus(backward: Boolean): Boolean {
	val direction = if (backward) FocusDirection.Previous else FocusDirection.Next
	if (moveFocus(direction)) return true

	// Nothing further in this direction: clear focus and retry so focus wraps around
	clearFocus()
	return moveFocus(direction)
}

fun Modifier.wrapTabFocus(): Modifier = composed {
	val focus = LocalFocusManager.current
	// The lambda is rebuilt only when the focus manager changes. Returning true consumes the Tab
	// press, and all other keys pass through.
	val handler = remember(focus) {
		{ event: KeyEvent -> event.isTabDown() && focus.moveTabFocus(event.isShiftPressed) }
	}
	onKeyEvent(handler)
}

/**
 * The region index is the enum's declaration position, so reordering A11yRegion entries changes
 * the mapping.
 */
fun Modifier.a11yRegion(region: A11yRegion): Modifier =
	focusRegion(region.ordinal)

fun Modifier.a11yRoot(): Modifier = composed {
	// Reporting false on disposal keeps the root from staying marked focused after it leaves
	// composition.
	DisposableEffect(Unit) { onDispose { LobbyA11y.rootFocusChanged(false) } }

	val onFocus = remember {
		{ state: FocusState -> LobbyA11y.rootFocusChanged(state.hasFocus) }
	}
	onFocusChanged(onFocus).trackScreenFocus().focusRoot()
}

fun Modifier.trackScreenFocus(): Modifier = composed {
	// A fresh identity object for each composed instance lets ScreenFocus tell separate tracked
	// nodes apart.
	val token = remember { Any() }
	DisposableEffect(token) { onDispose { ScreenFocus.changed(token, false) } }

	val onFocus = remember(token) {
		{ state: FocusState -> ScreenFocus.changed(token, state.hasFocus) }
	}
	onFocusChanged(onFocus)
}
