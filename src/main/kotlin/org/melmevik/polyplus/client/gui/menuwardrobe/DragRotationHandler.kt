/*
 * Turns horizontal pointer drags into yaw changes on a shared preview rotation and marks the
 * rotation as turned by the user.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import org.melmevik.polyplus.client.gui.preview.PreviewRotation

internal class DragRotationHandler(
    private val rotation: PreviewRotation,
) : PointerInputEventHandler {
    /**
     * Only drag.x is read, so vertical movement has no effect; a 40-pixel drag to the right lowers
     * yaw by 20, and each change is consumed so other pointer handlers see it as handled.
     */
    override suspend operator fun PointerInputScope.invoke() {
        // Horizontal drag distance turns the preview at half speed.
        detectDragGestures(onDrag = { change, drag ->
            rotation.yaw -= drag.x * 0.5f
            rotation.userRotated = true
            change.consume()
        })
    }
}
