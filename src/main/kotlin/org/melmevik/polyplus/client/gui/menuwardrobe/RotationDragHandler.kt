/*
 * Turns horizontal pointer drags into yaw changes on a preview rotation.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import org.melmevik.polyplus.client.gui.preview.PreviewRotation

private class RotationDragHandler(private val rotation: PreviewRotation) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, drag ->
            rotation.yaw -= drag.x * 0.5f
            rotation.userRotated = true
            // Consuming stops other handlers acting on the same drag.
            change.consume()
        }
    }
}
