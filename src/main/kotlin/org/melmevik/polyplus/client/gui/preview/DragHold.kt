/*
 * Debounces a preview's interaction state: mouse and pan events set two flags, and every change
 * pushes their OR to the apply callback. A coroutine timer clears the pan flag.
 */
package org.melmevik.polyplus.client.gui.preview

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Combines a held mouse button and a viewport pan into one "active" flag passed to [apply]. A held
 * button keeps it active until release; a pan keeps it active for 300 ms after the last [pan] call.
 * The two sources stack with OR.
 */
private class DragHold(
    private val scope: CoroutineScope,
    private val apply: (Boolean) -> Unit,
) {
    private var mouse = false // button held (press → release)
    private var panning = false // viewport pan active and for a moment after it stops
    private var release: Job? = null

    /** The mouse went down (`true`) or came up (`false`). */
    fun mouse(down: Boolean) {
        mouse = down
        sync()
    }

    /** A viewport pan is going on + a short hold so a fast flick doesn't flicker the effect. */
    fun pan() {
        panning = true
        sync()
        // Cancelling the previous timer before launching a new one restarts the 300 ms window on
        // each pan. Panning therefore ends 300 ms after the last call, not the first.
        release?.cancel()
        release = scope.launch {
            delay(300)
            panning = false
            sync()
        }
    }

    private fun sync() = apply(mouse || panning)
}
