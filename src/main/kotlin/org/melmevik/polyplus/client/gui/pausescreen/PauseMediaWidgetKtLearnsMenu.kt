/*
 * Watches pointer events in the Initial pass, ahead of child handlers, and sets
 * MediaMenuHint.learned on any secondary-button press without consuming the event. The loop runs
 * until its pointer scope is cancelled.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.isSecondaryPressed

private val learnsMenu = PointerInputEventHandler {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed)
                MediaMenuHint.learned = true
        }
    }
}
