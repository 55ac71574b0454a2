// Stand-in for the maker's compose host controller focus modifiers (the maker's library, not
// served): a focus group the controller's d-pad moves within, a focus ring left undrawn, and focus
// taken when the element first shows.
package org.melmevik.compose.host.controller

import androidx.compose.foundation.focusGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

fun Modifier.controllerFocusScope(): Modifier = focusGroup()

/** The stand-in draws no focus ring, so there is none to hide. */
fun Modifier.hidesFocusRing(): Modifier = this

fun Modifier.focusWhenShown(enabled: Boolean): Modifier = composed {
    val requester = remember { FocusRequester() }
    LaunchedEffect(enabled) { if (enabled) runCatching { requester.requestFocus() } }
    focusRequester(requester)
}
