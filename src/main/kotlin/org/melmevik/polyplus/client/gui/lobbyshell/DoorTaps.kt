/*
 * Runs an endless pointer loop over the advent doors, mapping each position to scene coordinates
 * through sceneX and sceneY with notch. Hover follows Move, Enter and Exit with no further check.
 * A primary press that LobbyAdvent.hit resolves to a day is sent to EventsStage.pickDoor.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed

import org.melmevik.polyplus.client.gui.events.EventsStage
import org.melmevik.polyplus.client.lobby.LobbyAdvent

// hover and primary-click the advent doors; a press on a door is consumed and
// picks that door on the events stage
internal suspend fun AwaitPointerEventScope.doorTaps(notch: Int) {
    while (true) {
        val ev = awaitPointerEvent()
        // A zero-sized area skips the event, hover included.
        if (size.width <= 0 || size.height <= 0) continue
        val change = ev.changes.firstOrNull() ?: continue
        val at = change.position
        when (ev.type) {
            PointerEventType.Move, PointerEventType.Enter ->
                LobbyAdvent.hover(sceneX(at), sceneY(at, notch))
            PointerEventType.Exit -> LobbyAdvent.leave()
            else -> Unit
        }
        if (ev.type != PointerEventType.Press) continue
        if (!ev.buttons.isPrimaryPressed) continue
        // A press that misses every door stays unconsumed, so other handlers can still see it.
        val day = LobbyAdvent.hit(sceneX(at), sceneY(at, notch)) ?: continue
        ev.changes.forEach { it.consume() }
        EventsStage.pickDoor(day)
    }
}
