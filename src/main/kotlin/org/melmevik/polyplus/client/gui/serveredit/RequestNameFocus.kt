package org.melmevik.polyplus.client.gui.serveredit

import androidx.compose.ui.focus.FocusRequester

/** Moves focus to the name field. */
private fun requestNameFocus(nameFocus: FocusRequester) {
    // Only takes effect once nameFocus is attached to the name field.
    nameFocus.requestFocus()
}
