/*
 * Turns horizontal pointer drags into rotation of the shared preview.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import org.melmevik.polyplus.client.gui.preview.PreviewRotation

/** Drag sideways to spin the menu model. */
internal class WardrobeDragHandler(private val rotation: PreviewRotation) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Vertical drag movement is ignored; only drag.x changes the yaw.
        detectDragGestures { change, drag ->
            rotation.yaw -= drag.x * 0.5f
            // Marks the rotation as user-driven.
            rotation.userRotated = true
            // Consuming the change stops other pointer handlers from also acting on this drag.
            change.consume()
        }
    }
}
