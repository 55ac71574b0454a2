package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Swallows every pointer event so nothing beneath receives it.
 */
internal object PauseQuickDockBlockPointer : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = awaitPointerEventScope {
        // This never returns on its own. The loop ends only when the pointer input coroutine is
        // cancelled.
        while (true) awaitPointerEvent()
    }
}
