/*
 * Draws a spinner by letting an infinite transition drive a start angle linearly from 0 to 360
 * degrees and drawing a fixed-length arc from that angle on a small canvas, in the theme's
 * secondary text colour.
 */
package org.melmevik.polyplus.client.gui.screens.connection

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/** The connection card's sign of work without a known progress: a ring segment turning once every 800 ms. */
@Composable
fun ProgressGlyph() {
    val color = OneConfigTheme.current.textSecondary
    // Linear easing keeps the speed even, so the wrap from 360 back to 0 shows no jump.
    val angle by rememberInfiniteTransition().animateFloat(0f, 360f, infiniteRepeatable(tween(800, easing = LinearEasing)))
    Canvas(Modifier.size(28.dp)) {
        // A 270-degree sweep leaves a quarter-circle gap that makes the turning visible; at
        // density 2 the 3 dp stroke is 6 px.
        drawArc(color, angle, 270f, useCenter = false, style = Stroke(3.dp.toPx(), cap = StrokeCap.Round))
    }
}
