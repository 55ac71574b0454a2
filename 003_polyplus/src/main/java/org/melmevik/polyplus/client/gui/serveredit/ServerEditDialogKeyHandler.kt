package org.melmevik.polyplus.client.gui.serveredit

import androidx.compose.ui.input.key.KeyEvent

/** Key-event handler for the dialog: hands the event to `dialogKey` with the cancel and save actions. */
private class ServerEditDialogKeyHandler(
    private val cancel: () -> Unit,
    private val save: () -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * The Boolean result from dialogKey reports whether the event was consumed.
     */
    override fun invoke(event: KeyEvent) = dialogKey(event, cancel, save)
}
