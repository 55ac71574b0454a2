/*
 * Runs an endless pointer loop for the avatar scene, turning each event position into scene
 * coordinates with sceneX and sceneY (the latter also given notch) before asking LobbyGift,
 * LobbyGrab or LobbyLights. The hover step runs on every event, and only primary presses go on to
 * hit testing. Gift hover and hits count only while lobby.calm() is true, so a lobby that isn't
 * calm clears any gift hover.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed

import org.melmevik.polyplus.client.gui.events.EventsStage
import org.melmevik.polyplus.client.lobby.LobbyAntics
import org.melmevik.polyplus.client.lobby.LobbyGift
import org.melmevik.polyplus.client.lobby.LobbyGrab
import org.melmevik.polyplus.client.lobby.LobbyLights

// hover and primary-click on the avatar scene: a hit gift opens on the events
// page; otherwise the grab starts an avatar gesture or the lights take the tap
internal suspend fun AwaitPointerEventScope.avatarTaps(
    lobby: LobbyShell, notch: Int,
) {
    while (true) {
        val ev = awaitPointerEvent()
        // Events that arrive while the area has no size are dropped whole, including the hover
        // update.
        if (size.width <= 0 || size.height <= 0) continue
        val change = ev.changes.firstOrNull() ?: continue
        val at = change.position
        when (ev.type) {
            PointerEventType.Move, PointerEventType.Enter -> {
                if (lobby.calm()) LobbyGift.hover(sceneX(at), sceneY(at, notch))
                else LobbyGift.leave()
            }
            PointerEventType.Exit -> LobbyGift.leave()
            else -> {}
        }
        if (ev.type != PointerEventType.Press) continue
        if (!ev.buttons.isPrimaryPressed) continue
        val hit = if (lobby.calm()) LobbyGift.hit(sceneX(at), sceneY(at, notch)) else null
        when {
            hit != null -> {
                // Consuming every change keeps other pointer handlers from also acting on this
                // press.
                ev.changes.forEach { it.consume() }
                // open the picked gift, then show the events page
                EventsStage.openGift(hit.key) { lobby.show(LobbyPage.Events) }
            }
            // no gift here: the grab starts a gesture, otherwise the lights
            // answer the tap
            lobby.calm() -> {
                if (LobbyGrab.touches(sceneX(at), sceneY(at, notch))) {
                    ev.changes.forEach { it.consume() }
                    // avatarGesture reads from the same pointer scope, so this loop picks up again
                    // only after that gesture returns.
                    avatarGesture(lobby, at, notch)
                } else if (LobbyLights.click(sceneX(at), sceneY(at, notch))) {
                    // The tap is consumed only when the lights report that they took the click;
                    // otherwise it passes on untouched.
                    ev.changes.forEach { it.consume() }
                }
            }
        }
    }
}

/** [at] as a share of the pointer area's width. */
internal fun AwaitPointerEventScope.sceneX(at: Offset): Double = at.x.toDouble() / size.width

/** [at] as a share of the pointer area's height, with [notch] added to the vertical span. */
internal fun AwaitPointerEventScope.sceneY(at: Offset, notch: Int): Double = (at.y + notch).toDouble() / (size.height + notch)

/**
 * Follows a press on the avatar at [start] until it lifts: moved past the touch slop, LobbyGrab
 * picks the avatar up and dangles it under the pointer until release; lifted before that, the
 * press is a tap for LobbyAntics.
 */
internal suspend fun AwaitPointerEventScope.avatarGesture(lobby: LobbyShell, start: Offset, notch: Int) {
    var held = false
    while (true) {
        val change = awaitPointerEvent().changes.firstOrNull() ?: continue
        val at = change.position
        if (!change.pressed) {
            if (held) LobbyGrab.release() else if (lobby.calm()) LobbyAntics.click(sceneX(start), sceneY(start, notch))
            change.consume()
            return
        }
        if (!held && (at - start).getDistance() > viewConfiguration.touchSlop) {
            held = LobbyGrab.grab(sceneX(start), sceneY(start, notch))
            if (!held) return
        }
        if (held) {
            LobbyGrab.drag(sceneX(at), sceneY(at, notch))
            change.consume()
        }
    }
}
