/*
 * Makes nodes focusable only while a controller is active.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.focusable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import org.melmevik.compose.host.controller.Controllers

fun Modifier.controllerFocusOnly(): Modifier {
    // Read once when the modifier is built, not at each focus request.
    val active = Controllers.isActive()
    return this.focusProperties { canFocus = active }
}

fun Modifier.focusableOnController(): Modifier = this.focusable(enabled = Controllers.isActive())
