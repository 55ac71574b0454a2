/*
 * Packages a call to completed as a one-argument callback, forwarding the shared refresh key and
 * status state with each message.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class WardrobeCompletedAction(
    private val refreshKey: MutableIntState,
    private val status: MutableState<String?>,
) : (String) -> Unit {
    override operator fun invoke(message: String) {
        completed(refreshKey,
            status,
            message)
    }
}
