package org.melmevik.polyplus.client.gui.screens

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Whether the shell's windows draw a blurred panel behind their content, or a frosted fill. */
object BlurTuning {
    var useBlur = true
}

/** Corner radius of the blurred panel behind a window. */
val BACKDROP_RADIUS = 20.dp

/** How opaque the blurred panel is drawn; at 0 none is drawn. */
var panelAlpha = 1f

/** Draws the window's panel over [size]: the [theme]'s panel colour at [strength], rounded by [radius]. */
fun DrawScope.drawBlurredPanel(size: Size, theme: Theme, radius: Dp, strength: Float) =
    theme.panel.color.let { drawRoundRect(Color(it.redFloat, it.greenFloat, it.blueFloat, strength), size = size, cornerRadius = CornerRadius(radius.toPx())) }
