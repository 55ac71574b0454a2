/*
 * Loops forever over pointer events, consuming every change so nothing else handles it, and calls
 * showUi on each press.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Consume then reveal on a press.
 */
internal suspend fun AwaitPointerEventScope.showUiOnPressLoop(lobby: LobbyShell) {
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
        if (event.type == PointerEventType.Press) lobby.showUi()
    }
}
