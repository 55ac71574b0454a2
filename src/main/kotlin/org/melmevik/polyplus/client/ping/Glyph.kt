/*
 * Maps glyph shapes given in units of r around a centre point into screen offsets. Shapes are
 * given as points, paths and stroke widths. For example, with centre (100,50) and r 8, the point
 * (1,-0.5) lands at (108,46).
 */
package org.melmevik.polyplus.client.ping

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin

internal class Glyph(
    val center: Offset,
    val r: Float,
) {
    fun at(x: Float, y: Float): Offset = Offset(center.x + x * r, center.y + y * r)

    /**
     * Points are read as x,y pairs, and there must be at least one pair. The first pair starts the
     * path, and each later pair adds a line.
     */
    fun path(closed: Boolean, vararg points: Float): Path = Path().apply {
        moveTo(center.x + points[0] * r, center.y + points[1] * r)
        var i = 2
        while (i < points.size) {
            lineTo(center.x + points[i] * r, center.y + points[i + 1] * r)
            i += 2
        }
        if (closed) close()
    }

    /**
     * The width is also in units of r, so strokes scale with the glyph.
     */
    fun stroke(width: Float) = Stroke(
        width = width * r,
        cap = StrokeCap.Round,
        join = StrokeJoin.Round,
    )
}
