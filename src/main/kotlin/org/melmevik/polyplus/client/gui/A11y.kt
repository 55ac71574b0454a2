/*
 * Compose helpers for keyboard focus: Tab moves that wrap around at the ends, focus regions
 * registered with LobbyA11y, and a root modifier that ties them together. a11yRegion attaches its
 * focus group and requester to LobbyA11y while it is composed. a11yRoot reports root focus
 * changes, hands Tab entry and exit to LobbyA11y, and maps arrow keys to directional moves only in
 * A11y.keyboardMode. trackScreenFocus reports each instance's focus to ScreenFocus under its own
 * token.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.focusGroup
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import org.melmevik.oneconfig.api.ui.v1.a11y.A11y

/**
 * Reads as false wherever no provider supplies a value.
 */
val LocalAnnounceTitles: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

private fun isTab(direction: FocusDirection): Boolean =
    direction == FocusDirection.Next || direction == FocusDirection.Previous

private fun isTabDown(event: KeyEvent): Boolean =
    event.type == KeyEventType.KeyDown && event.key == Key.Tab

// If focus can't move further and nothing else took it, clear it and move again so tabbing wraps around.
fun FocusManager.moveTabFocus(backward: Boolean, movedElsewhere: () -> Boolean = { false }): Boolean {
    val direction = if (backward) FocusDirection.Previous else FocusDirection.Next
    // movedElsewhere is evaluated only after a failed move; true means another handler already
    // moved focus, so the clear-and-retry wrap is skipped.
    if (!moveFocus(direction) && !movedElsewhere()) {
        clearFocus()
        return moveFocus(direction)
    }
    return true
}

fun Modifier.wrapTabFocus(): Modifier = composed {
    val focus = LocalFocusManager.current
    onKeyEvent { event ->
        if (!isTabDown(event)) return@onKeyEvent false
        // The move's result is returned, so Tab is consumed only when focus actually moved;
        // otherwise the event propagates.
        focus.moveTabFocus(event.isShiftPressed)
    }
}

fun Modifier.a11yRegion(region: A11yRegion): Modifier = composed {
    val requester = remember { FocusRequester() }
    // Keyed on region and requester, so a changed region is detached before the new one is
    // attached.
    DisposableEffect(region, requester) {
        LobbyA11y.attachRegion(region, requester)
        onDispose { LobbyA11y.detachRegion(region, requester) }
    }
    focusRequester(requester)
        .focusProperties {
            // Only Next or Previous exits are handed to LobbyA11y with this region as origin;
            // arrow-key exits leave the group normally.
            onExit = {
                if (isTab(requestedFocusDirection)) LobbyA11y.enterRegions(requestedFocusDirection, region)
            }
        }
        .focusGroup()
}

fun Modifier.a11yRoot(): Modifier = composed {
    val focus = LocalFocusManager.current
    DisposableEffect(Unit) {
        // Runs once; leaving composition reports that the root no longer has focus.
        onDispose { LobbyA11y.rootFocusChanged(false) }
    }
    focusProperties {
        onEnter = {
            if (isTab(requestedFocusDirection)) LobbyA11y.enterRegions(requestedFocusDirection, null)
        }
    }
        .onFocusChanged { LobbyA11y.rootFocusChanged(it.hasFocus) }
        .trackScreenFocus()
        .onKeyEvent { event ->
            if (isTabDown(event)) {
                // Snapshot before moving: if regionEntries() differs afterwards (compared with
                // !=), that counts as focus having moved elsewhere.
                val entries = LobbyA11y.regionEntries()
                return@onKeyEvent focus.moveTabFocus(event.isShiftPressed) {
                    LobbyA11y.regionEntries() != entries
                }
            }
            // Arrow keys move focus only in keyboard mode; other keys return false and stay
            // unconsumed.
            if (event.type == KeyEventType.KeyDown && A11y.keyboardMode) {
                val direction = when (event.key) {
                    Key.DirectionLeft -> FocusDirection.Left
                    Key.DirectionRight -> FocusDirection.Right
                    Key.DirectionUp -> FocusDirection.Up
                    Key.DirectionDown -> FocusDirection.Down
                    else -> return@onKeyEvent false
                }
                return@onKeyEvent focus.moveFocus(direction)
            }
            false
        }
        .focusGroup()
}

fun Modifier.trackScreenFocus(): Modifier = composed {
    // A fresh object gives each composed instance a distinct identity for ScreenFocus.
    val token = remember { Any() }
    DisposableEffect(token) {
        onDispose { ScreenFocus.changed(token, false) }
    }
    onFocusChanged { ScreenFocus.changed(token, it.hasFocus) }
}
