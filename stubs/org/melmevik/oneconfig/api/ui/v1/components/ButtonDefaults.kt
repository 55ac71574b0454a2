// Stand-in for OneConfig's button defaults (the maker's library, not served): the shape
// buttons are drawn in, the colour of a button's label and icon in each style, and the lift
// indication.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

object ButtonDefaults {
    /** The indication of a button that lifts (grows a little) while hovered. */
    val lift = ControlIndication(scale = 0.04f)

    val shape: Shape
        @Composable get() = OneConfigTheme.current.buttonShape

    @Composable
    fun contentColor(style: ControlStyle): Color {
        val theme = OneConfigTheme.current
        return when (style) {
            ControlStyle.Primary, ControlStyle.DangerFilled -> theme.accentTextColor
            ControlStyle.Danger -> theme.danger
            else -> theme.text
        }
    }
}
