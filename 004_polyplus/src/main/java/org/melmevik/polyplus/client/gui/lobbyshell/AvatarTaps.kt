package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import org.melmevik.polyplus.client.lobby.LobbyGrab

/**
 * Avatar gestures, as one pass over the window's pointer stream: each primary press that lands on the
 * avatar while the lobby is calm is consumed and handed off to [avatarGesture].
 */
private suspend fun avatarTaps(scope: AwaitPointerEventScope, lobby: LobbyShell, notch: Int) {
    // Never returns on its own; it ends only when the enclosing coroutine is cancelled.
    while (true) {
        val event = scope.awaitPointerEvent()
        if (event.type != PointerEventType.Press || !event.buttons.isPrimaryPressed) continue
        val (width, height) = scope.size
        // Presses are ignored while the pointer area has no size.
        if (width <= 0 || height <= 0) continue
        val change = event.changes.firstOrNull() ?: continue
        val touch = change.position
        if (!lobby.calm() ||
            !LobbyGrab.touches(scope.sceneX(touch), scope.sceneY(touch, notch))
        ) continue
        // Every change is consumed, not only the first one used for the position.
        event.changes.forEach { it.consume() }
        avatarGesture(scope, lobby, touch, notch)
    }
}
