package org.melmevik.polyplus.client.gui.serveredit

import androidx.compose.ui.input.key.KeyEvent

/** Hands the dialog's key events to [dialogKey] together with the save action. */
private class DialogKeyHandler(private val save: () -> Unit) : (KeyEvent) -> Boolean {
    /**
     * Returns whatever dialogKey decides about whether the event was handled.
     */
    override fun invoke(event: KeyEvent) = dialogKey(event, save)
}
