// Stand-in for the maker's compose host controller modifiers (the maker's library, not served): a
// controller button bound to an element's action, and the right stick panning it. The stand-in
// host reads no game controller (a device is not rebuilt), so neither ever fires; the element is
// left as it is.
package org.melmevik.compose.host.controller

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset

fun Modifier.controllerAction(button: ControllerButton, label: String, enabled: Boolean = true, showHint: Boolean = true, action: () -> Unit): Modifier = this

fun Modifier.controllerPan(onPan: (Offset) -> Unit): Modifier = this
