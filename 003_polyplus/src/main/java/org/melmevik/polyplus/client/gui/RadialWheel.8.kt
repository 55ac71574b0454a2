package org.melmevik.polyplus.client.gui

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin

private val CURSOR_DOT: Dp = 2.dp
private val CURSOR_RING: Dp = 1.5.dp
private val CURSOR_SHADOW: Dp = 2.25.dp

/**
 * Fills [path] with grid-snapped squares from the band start to the cursor tip
 * and draws it. The squares shrink toward the tip; [stretch] makes the start smaller.
 */
private fun DrawScope.drawPixelBand(path: Path, center: Offset, tip: Offset, hubPx: Float, stretch: Float, color: Color) {
    // When bandStart returns null, nothing is drawn and the path keeps its old contents.
    val start = bandStart(tip, hubPx, square = true) ?: return
    // One dp rounded to whole pixels, and at least 1, so squares land on pixel boundaries and the
    // divisions below never use zero.
    val grid = toPx(1.dp).roundToInt().coerceAtLeast(1).toFloat()
    val p0 = center + start
    val p1 = center + tip
    // About one square per grid step of band length. The minimum of 1 keeps i / n defined when the
    // ends nearly coincide.
    val n = maxOf(1, ((p1 - p0).getDistance() / grid).toInt())
    // Start square side in grid units. Stretch 0 gives 4 and stretch 1 gives 2.6, which rounds to
    // 3. The tip is always 2 units, so p=0.5 at stretch 0 gives 3.
    val deint = 4f * (1f - 0.35f * stretch)
    path.reset()
    for (i in 0..n) {
        val p = i / n.toFloat()
        val k = (deint + (2f - deint) * p).roundToInt().coerceAtLeast(1)
        val side = k * grid
        val c = p0 + (p1 - p0) * p
        val rx = ((c.x - side / 2) / grid).roundToInt() * grid
        val ry = ((c.y - side / 2) / grid).roundToInt() * grid
        path.addRect(Rect(rx, ry, rx + side, ry + side))
    }
    drawPath(path, color)
}

/** Round cursor: two offset shadow circles, the outline ring, then the fill dot. */
private fun DrawScope.drawRoundCursor(x: Float, y: Float, fill: Color, outline: Color, shadow: Color) {
    val c = Offset(x, y)
    val r = toPx(CURSOR_DOT)
    val w = toPx(CURSOR_RING)
    drawCircle(shadow.copy(alpha = 0.175f), toPx(CURSOR_SHADOW), c + Offset(0f, w))
    drawCircle(shadow.copy(alpha = 0.35f), r + w * 2, c + Offset(0f, w * 0.5f))
    drawCircle(outline, r + w, c)
    drawCircle(fill, r, c)
}

/** A pixel "+" snapped to a 1dp grid: offset shadow, dark outline, white cross, then the fill square. */
private fun DrawScope.drawPixelCursor(x: Float, y: Float, fill: Color, shadow: Color) {
    val g = toPx(1.dp).roundToInt().coerceAtLeast(1).toFloat()
    val ox = (x / g).roundToInt() * g
    val oy = (y / g).roundToInt() * g
    val arm = 3 * g
    fun cross(dx: Float, dy: Float, thick: Float, reach: Float, color: Color) {
        drawRect(color, Offset(ox + dx - reach, oy + dy - thick / 2), Size(reach * 2, thick))
        drawRect(color, Offset(ox + dx - thick / 2, oy + dy - reach), Size(thick, reach * 2))
    }
    // The order matters because each layer covers the last. The outline is 4g thick and the white
    // cross 2g, leaving a 1g border.
    cross(g, g, g * 4, arm + g * 2, shadow.copy(alpha = 0.35f))
    cross(0f, 0f, g * 4, arm + g * 2, Color.Black.copy(alpha = 0.85f))
    cross(0f, 0f, g * 2, arm + g, Color.White)
    drawRect(fill, Offset(ox - g, oy - g), Size(g * 2, g * 2))
}

private fun wedgePolar(center: Offset, r: Float, a: Double) =
    Offset(center.x + (cos(a) * r).toFloat(), center.y + (sin(a) * r).toFloat())

/**
 * Turning by asin(halfGap / r) puts the point halfGap away from the boundary ray. The clamp keeps
 * asin defined when r is smaller than halfGap.
 */
private fun wedgeStartEdge(start: Double, halfGap: Float, center: Offset, r: Float): Offset = wedgePolar(center, r, start + asin((halfGap / r).coerceAtMost(1f).toDouble()))
private fun wedgeEndEdge(end: Double, halfGap: Float, center: Offset, r: Float): Offset = wedgePolar(center, r, end - asin((halfGap / r).coerceAtMost(1f).toDouble()))
private fun wedgeArc(path: Path, center: Offset, r: Float, from: Double, to: Double) {
    // One segment per 3 degrees, so a 90 degree arc gets 30. Drawing starts at s = 1 because the
    // path must already sit at the arc's start.
    val steps = maxOf(1, ceil(abs(Math.toDegrees(to - from)) / 3.0).toInt())
    for (s in 1..steps) {
        val pt = wedgePolar(center, r, from + (to - from) * s / steps)
        path.lineTo(pt.x, pt.y)
    }
}

/** Point where the ray from the center at [a] crosses the square [±half] shifted by [shift] along the ray's normal. */
private fun squareWedgeCut(center: Offset, half: Float, a: Double, shift: Float): Offset {
    val cx = cos(a).toFloat()
    val cy = sin(a).toFloat()
    val ox = -cy * shift
    val oy = cx * shift
    var t = Float.MAX_VALUE
    // Near-zero components are skipped to avoid dividing by zero. The smaller t is the square side
    // the shifted ray reaches first.
    if (abs(cx) > 1e-6f) t = minOf(t, ((if (cx > 0f) half else -half) - ox) / cx)
    if (abs(cy) > 1e-6f) t = minOf(t, ((if (cy > 0f) half else -half) - oy) / cy)
    return Offset(center.x + ox + cx * t, center.y + oy + cy * t)
}

/** Corner of the square [±half] in the quadrant that angle [a] points into. */
private fun squareWedgeCorner(center: Offset, half: Float, a: Double): Offset {
    // An exactly zero cos or sin gives sign 0, so the point falls on an edge midpoint.
    return Offset(center.x + sign(cos(a)).toFloat() * half, center.y + sign(sin(a)).toFloat() * half)
}

/** Scales up from 90% and fades in with [visibility]. */
private fun scaleAndFadeLayer(visibility: Animatable<Float, *>, it: GraphicsLayerScope) {
    val v = visibility.value
    val s = 0.9f + (1f - 0.9f) * v
    it.scaleX = s
    it.scaleY = s
    it.alpha = v
}

/** Fades with [visibility]. */
private fun fadeLayer(visibility: Animatable<Float, *>, it: GraphicsLayerScope) {
    it.alpha = visibility.value
}
