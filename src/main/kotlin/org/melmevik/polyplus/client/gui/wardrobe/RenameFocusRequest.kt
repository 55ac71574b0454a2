package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.ui.focus.FocusRequester

/**
 * Requests focus for the rename field; a failure (e.g. the field not being attached yet)
 * is ignored.
 */
internal suspend fun requestRenameFocus(focusRequester: FocusRequester) {
    // Focus stays wherever it was after a failure, and nothing retries the request.
    runCatching { focusRequester.requestFocus() }
}
