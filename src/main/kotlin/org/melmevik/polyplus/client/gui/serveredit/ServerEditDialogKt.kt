package org.melmevik.polyplus.client.gui.serveredit

import androidx.compose.ui.focus.FocusRequester

/** Focus the server name field when the dialog opens. */
private fun requestNameFocus(nameFocus: FocusRequester) {
    // Must run after this requester is attached to the name field.
    nameFocus.requestFocus()
}
