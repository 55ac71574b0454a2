package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * File-private helpers for [OneClientPauseScreen]'s Compose UI.
 */

/** Adapts [OneClientPauseScreen.openClassic] to the `() -> Unit` the More panel takes. */
private class MorePanelOpenClassicReference(screen: OneClientPauseScreen) :
    FunctionReferenceImpl(
        0,
        screen,
        OneClientPauseScreen::class.java,
        "openClassic",
        "openClassic\$org_melmevik_polyplus()V",
        0,
    ), kotlin.jvm.functions.Function0<Unit> {
    /**
     * Calls openClassic on the screen that was bound at construction.
     */
    override fun invoke() {
        (boundReceiver as OneClientPauseScreen).openClassic()
    }
}

/**
 * Waits a frame before asking for keyboard focus; a failing focus request is ignored.
 */
private suspend fun requestFocusAfterFrame(first: FocusRequester) {
    // Suspends until the next frame, so the focus request comes after the current composition has
    // been applied.
    withFrameNanos {}
    runCatching { first.requestFocus() }
}

/**
 * Forwards the pointer position to [PauseStage].
 *
 * Runs on the Initial pass, so it sees every event before the widgets do, and converts the
 * position to clip space (-1..1, y pointing up).
 */
private object PauseRootPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                // Nothing here consumes the change, so the widgets still receive the same events
                // afterwards.
                val event = awaitPointerEvent(PointerEventPass.Initial)

                // Only the first pointer's position is used.
                val change = event.changes.firstOrNull() ?: continue
                val at = change.position
                val box = size

                // A position counts only when it is finite and lies within the bounds.
                val inside =
                    at.x.isFinite() && at.y.isFinite() && at.x >= 0f && at.x <= box.width && at.y >= 0f && at.y <= box.height
                // A zero-sized box would make the division below divide by zero.
                if (!inside || box.width <= 0 || box.height <= 0) continue
                // With a 200x100 box, (50, 25) maps to (-0.5, 0.5), and the top edge maps to 1.
                PauseStage.pointer(
                    at.x / box.width * 2f - 1f,
                    1f - at.y / box.height * 2f,
                )
            }
        }
    }
}
