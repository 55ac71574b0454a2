package org.melmevik.polyplus.client.gui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.floor

// Closed outline of one square-cornered wedge between the inner and outer half-sizes,
// running from start to end angle, pulled in by halfGap at both edges.
private fun squareWedgePath(
    center: Offset,
    inner: Float,
    outer: Float,
    start: Double,
    end: Double,
    halfGap: Float,
): Path {
    // The +1 picks the first step after start on the PI/4 + k*PI/2 grid: start 0 gives
    // floor(-0.5)+1 = 0, while start exactly PI/4 gives 1, skipping a corner that sits on the
    // edge.
    var idx = floor((start - PI / 4) / (PI / 2)).toInt() + 1
    val corners = buildList {
        while (true) {
            val a = cornerAngle(idx)
            if (!isBeforeEnd(end, a)) break
            add(a)
            idx = nextIndex(idx)
        }
    }
    return Path().apply {
        val s = cutPoint(center, outer, start, halfGap)
        moveTo(s.x, s.y)
        for (a in corners) {
            val p = cornerPoint(center, outer, a)
            lineTo(p.x, p.y)
        }
        // Negated halfGap pulls the end edge back toward start.
        val eo = cutPoint(center, outer, end, -halfGap)
        lineTo(eo.x, eo.y)
        val ei = cutPoint(center, inner, end, -halfGap)
        lineTo(ei.x, ei.y)
        // Inner corners are walked in reverse so the outline runs back from end to start without
        // crossing itself.
        for (a in corners.asReversed()) {
            val p = cornerPoint(center, inner, a)
            lineTo(p.x, p.y)
        }
        val si = cutPoint(center, inner, start, halfGap)
        lineTo(si.x, si.y)
        close()
    }
}
