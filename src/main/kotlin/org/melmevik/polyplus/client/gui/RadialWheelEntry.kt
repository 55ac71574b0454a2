package org.melmevik.polyplus.client.gui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Data-class equality includes drawIcon, and lambdas compare by reference, so entries built with
 * fresh lambdas are never equal.
 */
data class RadialWheelEntry(
    val icon: String?,
    val label: String,
    val sublabel: String? = null,
    val enabled: Boolean = true,
    val dot: Color? = null,
    // When set, drawn in place of the SVG icon; receives the drawing size and an accent color.
    val drawIcon: (DrawScope.(hub: Size, accent: Color) -> Unit)? = null,
)
