/*
 * Turns every tap inside its pointer input scope into a call to onClose.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

@Suppress("unused")
internal class SocialWindowTapHandler(private val onClose: () -> Unit) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures keeps listening until its coroutine is cancelled, so later taps call
        // onClose again.
        detectTapGestures { onClose() }
    }
}
