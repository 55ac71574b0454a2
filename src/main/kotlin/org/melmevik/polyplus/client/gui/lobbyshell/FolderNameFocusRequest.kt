package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Effect body of the folder name dialog: requests focus on [focus] once the
 * effect starts.
 */
internal class FolderNameFocusRequest(
    private val focus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs each time the effect launches; the scope argument goes unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        focus.requestFocus()
    }
}
