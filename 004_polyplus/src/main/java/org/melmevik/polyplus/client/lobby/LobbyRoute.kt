/*
 * Treats the points as a polyline measured in the plane of f_96140729 and f_88390642. Segment
 * lengths are computed once; at turns a distance along the route into a point, nearest does the
 * reverse, and heading builds a yaw from two at calls.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min
import net.minecraft.unmapped.C_94584382

class LobbyRoute(
    private val points: List<C_94584382>,
    val climbs: Int = 0
) {
    /**
     * n points give n-1 lengths; a single point gives none.
     */
    private val lengths = points.zipWithNext { a, b -> hypot(b.f_96140729 - a.f_96140729, b.f_88390642 - a.f_88390642) }
    val length: Double = lengths.sum()
    /**
     * first() throws on an empty list.
     */
    val start: C_94584382 = points.first()

    fun at(distance: Double): C_94584382 {
        var remaining = distance
        for (i in lengths.indices) {
            val length = lengths[i]
            // Zero-length segments are skipped; distances past the total fall through to the last
            // point.
            if (remaining <= length && length > 0.0) return lerp(points[i], points[i + 1], remaining / length)
            remaining -= length
        }
        return points.last()
    }

    /** Distance along the route to the point closest to [pos]. */
    fun nearest(pos: C_94584382): Double {
        var best = 0.0
        var bestGap = Double.MAX_VALUE
        var walked = 0.0
        for (i in lengths.indices) {
            val a = points[i]
            val b = points[i + 1]
            val length = lengths[i]
            // Projection fraction onto the segment, clamped so the closest point stays on it.
            val t = if (length > 0.0) (((pos.f_96140729 - a.f_96140729) * (b.f_96140729 - a.f_96140729) + (pos.f_88390642 - a.f_88390642) * (b.f_88390642 - a.f_88390642)) / (length * length)).coerceIn(0.0, 1.0) else 0.0
            val gap = hypot(a.f_96140729 + (b.f_96140729 - a.f_96140729) * t - pos.f_96140729, a.f_88390642 + (b.f_88390642 - a.f_88390642) * t - pos.f_88390642)
            if (gap < bestGap) {
                bestGap = gap
                best = walked + length * t
            }
            walked += length
        }
        return best
    }

    /** Yaw toward the point [LOOKAHEAD] further along the route, or along the last segment at the end. */
    fun heading(distance: Double): Float {
        val here = at(distance)
        val ahead = at(min(distance + LOOKAHEAD, length))
        // At the route's end ahead matches here, so the last segment's direction is used.
        if (hypot(ahead.f_96140729 - here.f_96140729, ahead.f_88390642 - here.f_88390642) < 0.01) return yawBetween(points[(points.size - 2).coerceAtLeast(0)], points.last())
        return yawBetween(here, ahead)
    }

    /**
     * Example: b one unit ahead in f_96140729 only gives -90°.
     */
    private fun yawBetween(a: C_94584382, b: C_94584382) = Math.toDegrees(atan2(-(b.f_96140729 - a.f_96140729), b.f_88390642 - a.f_88390642)).toFloat()

    companion object {
        private const val LOOKAHEAD = 1.4
    }
}
