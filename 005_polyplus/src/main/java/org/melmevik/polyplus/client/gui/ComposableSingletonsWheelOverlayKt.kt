/*
 * Wraps WheelOverlay.Content in one stored composable lambda that can be passed as content.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable

internal val WheelOverlayContentLambda: @Composable () -> Unit = {
    WheelOverlay.Content()
}
