/*
 * Renders a stylized mouse from a list of key targets, scaling every size and position from one
 * unit value. The body is painted on a canvas first, and the five buttons are then layered over it
 * through MouseButton, placed by offsets inside the shell or the outer box. Pixel theme style
 * switches the body and both click halves to square corners.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.api.ui.v1.theme.ThemeStyle

// Draws the mouse body with its five buttons, placing each button and its shape
// from the body size.
@Composable
internal fun MouseBody(targets: List<KeyTarget>, unit: Dp) {
    val t = OneConfigTheme.current
    // Pixel style removes all rounding, so both r and the canvas corner become zero.
    val pixel = t.style == ThemeStyle.Pixel
    val w = unit * 2.4f
    val h = unit * 4.2f
    // Blends 6% toward the text colour and forces full opacity so the body stays solid on any
    // background. The rim blends 20% for a stronger outline.
    val bg = lerp(t.componentBackground, t.textColor, 0.06f).copy(alpha = 1f)
    val rim = lerp(t.componentBackground, t.textColor, 0.2f).copy(alpha = 1f)
    // Needs at least five targets, in the order left, right, middle, back, forward. Fewer throws
    // an index error.
    val left = targets[0]; val right = targets[1]; val middle = targets[2]
    val back = targets[3]; val forward = targets[4]
    val clickH = h * 0.42f
    // Half the width turns the top corners into a full semicircle. For example, unit 20dp gives w
    // 48dp and r 24dp.
    val r = if (pixel) 0.dp else w / 2
    // The gap between the click halves is split evenly. With w 48dp, each half is 23.25dp wide and
    // the right one starts at 24.75dp.
    val bevel = 1.5.dp
    val sideW = unit * 0.26f
    val sideH = unit * 0.62f

    val lShape = RoundedCornerShape(topStart = r)
    val rShape = RoundedCornerShape(topEnd = r)

    // The extra sideW width leaves room for the side buttons, and the shell is shifted right by
    // half of it.
    Box(Modifier.size(w + sideW, h)) {

        // ── Main shell: left-click + right-click + scroll wheel ───────────────
        Box(Modifier.offset(sideW / 2, 0.dp).size(w, h)) {

            // Body fill with its rim
            Canvas(Modifier.size(w, h)) {
                // The corner comes from the canvas's own pixel size rather than from r, so it is
                // in drawing units.
                val corner = if (pixel) CornerRadius.Zero else CornerRadius(size.width / 2)
                drawRoundRect(color = bg, cornerRadius = corner)
                drawRoundRect(color = rim, cornerRadius = corner, style = Stroke(width = 1.dp.toPx()))
            }

            // Left button — top, left half
            MouseButton(left, Offset.Zero, w / 2 - bevel / 2, clickH, lShape)

            // Right button — top, right half
            MouseButton(
                right,
                Offset((w / 2 + bevel / 2).value, 0f),
                w / 2 - bevel / 2, clickH, rShape,
            )

            // Scroll wheel — centred, straddling the two click halves
            MouseButton(
                middle,
                Offset((w / 2 - unit * 0.15f).value, (clickH * 0.20f).value),
                unit * 0.30f, clickH * 0.42f, t.shapes.pill,
            )
        }

        // ── Side buttons — always pill shape regardless of style ──────────────
        val sideX = 0f
        // Forward sits at half the body height, and back starts sideH plus 3dp lower. For example,
        // unit 20dp gives 42dp and 57.4dp.
        MouseButton(forward, Offset(sideX, (h * 0.5f).value), sideW, sideH, t.shapes.pill)
        MouseButton(
            back, Offset(sideX, (h * 0.5f + sideH + 3.dp).value), sideW, sideH, t.shapes.pill,
        )
    }
}
