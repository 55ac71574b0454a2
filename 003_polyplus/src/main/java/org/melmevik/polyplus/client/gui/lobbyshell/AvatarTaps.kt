package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import org.melmevik.polyplus.client.lobby.LobbyAntics

// forwards primary presses on the panel to LobbyAntics as fractions of the panel size
suspend fun AwaitPointerEventScope.avatarTaps(lobby: LobbyShell, notch: Int) {
    // The loop only ends when the enclosing pointer input coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        // ignore everything unless a primary press lands with the lobby calm
        if (event.type != PointerEventType.Press || !event.buttons.isPrimaryPressed) continue
        // An unmeasured or empty panel is skipped, which keeps the divisions below from using a
        // zero size.
        if (size.width <= 0 || size.height <= 0) continue
        // A press event with no changes has no position to report.
        val at = event.changes.firstOrNull()?.position ?: continue
        if (!lobby.calm()) continue
        // fraction of the panel, with the notch added to the vertical span
        if (LobbyAntics.click(at.x.toDouble() / size.width, (at.y + notch).toDouble() / (size.height + notch))) {
            // the press was handled: consume it so handlers below don't see it
            event.changes.forEach { it.consume() }
        }
    }
}
