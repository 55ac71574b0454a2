/*
 * Turns a list of points into a path measured by horizontal distance only; y is ignored in the
 * lengths but still interpolated. at() maps a distance to a point, nearest() maps a position back
 * to a distance, and heading() combines two at() reads into a yaw. The list needs at least one
 * point, and heading() can need two.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min
import net.minecraft.class_243

/**
 * A walk path parameterised by horizontal (x, z) arc length.
 */
class LobbyRoute(
    private val points: List<class_243>,
    val climbs: Int = 0,
) {
    /**
     * One entry per segment, size-1 in all; for example, (0,0) to (3,4) in x and z gives 5.
     */
    private val lengths = points.zipWithNext { a, b -> hypot(b.field_1352 - a.field_1352, b.field_1350 - a.field_1350) }
    val length = lengths.sum()

    val start: class_243 = points.first()

    fun at(distance: Double): class_243 {
        var left = distance
        // Subtracts each segment until the distance falls inside one. With segments 5 and 5, a
        // distance of 7 leaves 2, which gives a fraction of 2/5 along the second segment.
        // Zero-length segments are stepped over.
        lengths.forEachIndexed { index, segment ->
            if (left <= segment && segment > 0.0) return points[index].method_35590(points[index + 1], left / segment)
            left -= segment
        }
        // Reached for distances past the end, or when every segment has zero length.
        return points.last()
    }

    /** Arc length of the nearest point on the route. */
    fun nearest(pos: class_243): Double {
        var best = 0.0
        var bestGap = Double.MAX_VALUE
        var start = 0.0
        lengths.forEachIndexed { index, segment ->
            val a = points[index]
            val b = points[index + 1]
            // Projects pos onto the segment and clamps the fraction to 0..1, so the closest spot
            // is at most an endpoint; a zero-length segment uses its start.
            val t = if (segment > 0.0) {
                (((pos.field_1352 - a.field_1352) * (b.field_1352 - a.field_1352) + (pos.field_1350 - a.field_1350) * (b.field_1350 - a.field_1350)) / (segment * segment)).coerceIn(0.0, 1.0)
            } else 0.0
            val gap = hypot(a.field_1352 + (b.field_1352 - a.field_1352) * t - pos.field_1352, a.field_1350 + (b.field_1350 - a.field_1350) * t - pos.field_1350)
            // The strict less-than keeps the earlier segment on ties, such as at a shared corner.
            if (gap < bestGap) {
                bestGap = gap
                best = start + segment * t
            }
            start += segment
        }
        return best
    }

    /** Look yaw along the path at [distance], read [LOOKAHEAD] ahead. */
    fun heading(distance: Double): Float {
        val from = at(distance)
        // The lookahead is clamped to length, so it shrinks near the end.
        val to = at(min(distance + LOOKAHEAD, length))
        // When the two reads nearly coincide, for example at the very end, the yaw of the last
        // segment is used instead.
        if (hypot(to.field_1352 - from.field_1352, to.field_1350 - from.field_1350) < 0.01) return yawBetween(points[points.size - 2], points.last())
        return yawBetween(from, to)
    }

    /**
     * With atan2(-dx, dz), moving toward +z gives 0 degrees and moving toward +x gives -90.
     */
    private fun yawBetween(from: class_243, to: class_243) = Math.toDegrees(atan2(-(to.field_1352 - from.field_1352), to.field_1350 - from.field_1350)).toFloat()

    companion object {
        /** Distance ahead to read the heading from. */
        private const val LOOKAHEAD = 1.4
    }
}
