package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/**
 * The label font size. In square mode it is snapped so that its size in pixels (density, font scale and
 * [ratio] applied) is a whole multiple of ten, at least ten; otherwise [size] is returned unchanged.
 */
@Composable
private fun wheelFont(size: TextUnit, square: Boolean, ratio: Float): TextUnit {
    if (!square) return size
    val d = LocalDensity.current
    val pxPerSp = d.density * d.fontScale * ratio
    // At least one step, so the font never snaps to zero. At density 2, font scale 1 and ratio 1,
    // 12sp is 24px, which rounds to 2 steps, giving 20px or 10sp.
    val steps = max(1, (size.value * pxPerSp / 10).roundToInt())
    return (steps * 10 / pxPerSp).sp
}


/** The angle in radians of the middle of slot [index], counted from the top. */
private fun midAngle(index: Int, sector: Float) = Math.toRadians(index * sector - 90.0)

/** The larger of the absolute cosine and sine of [angle]. */
private fun squareReach(angle: Double): Float = max(abs(cos(angle)), abs(sin(angle))).toFloat()

/** Draws the ring of wedge panels behind the wheel's entries. */
@Composable
private fun WheelRing(
    entries: List<RadialWheelEntry>, pops: List<State<Float>>, sector: Float, outer: Dp,
    inner: Dp, glass: Boolean, square: Boolean,
) {
    val to = OneConfigTheme.current
    val accent = OneConfigTheme.accent
    // Glass uses the panel surface; otherwise the popup background at 78% alpha.
    val surface = if (glass) panelSurface else to.popupBackground.copy(alpha = 0.78f)
    // Empty slots use three quarters of the surface alpha, so 0.78 becomes 0.585.
    val empty = surface.copy(alpha = surface.alpha * 0.75f)
    val border = to.borderColor
    val shadow = to.shadowColor
    Spacer(
        Modifier.size(outer * 2).drawWithCache {
            wheelRingCache(
                square, outer, inner, entries, shadow, sector, glass, pops, surface, accent, empty,
                border, this,
            )
        },
    )
}

/**
 * Builds one ring wedge from angle a0 to a1, inset by halfGap along both straight edges, with
 * corners rounded by up to rc.
 */
private fun wedgePath(
    c: Offset, inner: Float, outer: Float, a0: Double, a1: Double, halfGap: Float, rc: Float,
): Path {
    // The gap is measured separately at the rim and at the hub: asin(halfGap / r) is the angle that keeps
    // halfGap of space at radius r. At the hub the ratio is clamped to 1 so asin stays defined.
    val oFil = asin((halfGap / outer).toDouble())
    val oA0 = a0 + oFil
    val oA1 = a1 - oFil
    val iFil = asin((halfGap / inner).coerceAtMost(1f).toDouble())
    val iA0 = a0 + iFil
    val iA1 = a1 - iFil
    // Clamped at zero for when the gaps meet on the inner arc; rc2 then drops to zero.
    val arcLen = (iA1 - iA0).coerceAtLeast(0.0) * inner
    // The corner radius is limited to a third of the ring's width and of the inner arc's length.
    val rc2 = rc.coerceAtMost((outer - inner) / 3f).coerceAtMost((arcLen / 3.0).toFloat()).coerceAtLeast(0f)
    return Path().apply {
        // The path starts past the inner corner so the last curve can round that corner and end
        // back here.
        val begin = wedgeStartEdge(a0, halfGap, c, inner + rc2)
        moveTo(begin.x, begin.y)
        val ebO = wedgeStartEdge(a0, halfGap, c, outer - rc2)
        lineTo(ebO.x, ebO.y)
        // Each corner is rounded by a quadratic curve with the sharp corner point as its control point.
        quadraticTo(
            wedgeStartEdge(a0, halfGap, c, outer).x, wedgeStartEdge(a0, halfGap, c, outer).y,
            wedgePolar(c, outer, oA0 + rc2 / outer).x, wedgePolar(c, outer, oA0 + rc2 / outer).y,
        )
        // Dividing rc2 by the radius turns a distance into an angle, so the arc ends rc2 short of
        // each corner.
        wedgeArc(this, c, outer, oA0 + rc2 / outer, oA1 - rc2 / outer)
        quadraticTo(
            wedgeEndEdge(a1, halfGap, c, outer).x, wedgeEndEdge(a1, halfGap, c, outer).y,
            wedgeEndEdge(a1, halfGap, c, outer - rc2).x, wedgeEndEdge(a1, halfGap, c, outer - rc2).y,
        )
        val ebI = wedgeEndEdge(a1, halfGap, c, inner + rc2)
        lineTo(ebI.x, ebI.y)
        quadraticTo(
            wedgeEndEdge(a1, halfGap, c, inner).x, wedgeEndEdge(a1, halfGap, c, inner).y,
            wedgePolar(c, inner, iA1 - rc2 / inner).x, wedgePolar(c, inner, iA1 - rc2 / inner).y,
        )
        // The inner arc runs backwards, from iA1 to iA0, so the outline keeps one direction all
        // the way round.
        wedgeArc(this, c, inner, iA1 - rc2 / inner, iA0 + rc2 / inner)
        quadraticTo(
            wedgeStartEdge(a0, halfGap, c, inner).x, wedgeStartEdge(a0, halfGap, c, inner).y,
            begin.x, begin.y,
        )
        close()
    }
}
