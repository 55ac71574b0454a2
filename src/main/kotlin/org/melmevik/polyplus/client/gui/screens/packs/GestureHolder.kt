/*
 * Mutable holder pairing nullable layout coordinates with a last-click value, starting at zero.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.ui.layout.LayoutCoordinates

internal class GestureHolder {
    var coordinates: LayoutCoordinates? = null
    var lastClick: Long = 0
}
