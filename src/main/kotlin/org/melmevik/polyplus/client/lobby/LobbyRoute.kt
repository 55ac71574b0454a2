package org.melmevik.polyplus.client.lobby

import kotlin.math.atan2
import kotlin.math.hypot
import net.minecraft.world.phys.Vec3

/** The walkway as an arc-length path: every distance value on the route is the horizontal distance walked from the start. */
class LobbyRoute(
    private val points: List<Vec3>,
    /** The number of climbs along the walkway. */
    val climbs: Int = 0,
) {
    /**
     * Segment lengths ignore y and hold one fewer entry than points, so an empty points list
     * throws at construction.
     */
    private val lengths = points.zipWithNext { a, b -> hypot(b.x - a.x, b.z - a.z) }
    val length = lengths.sum()
    val start: Vec3 = points.first()

    /** The position this far along the walkway. */
    fun at(distance: Double): Vec3 {
        var left = distance
        lengths.forEachIndexed { index, segment ->
            if (left <= segment && segment > 0.0) return points[index].lerp(points[index + 1], left / segment)
            left -= segment
        }
        return points.last()
    }

    /** The distance along the walkway closest to the position. */
    fun nearest(pos: Vec3): Double {
        var best = 0.0
        var bestGap = Double.MAX_VALUE
        var start = 0.0
        lengths.forEachIndexed { index, segment ->
            val a = points[index]
            val b = points[index + 1]
            val t = if (segment > 0.0) {
                (((pos.x - a.x) * (b.x - a.x) + (pos.z - a.z) * (b.z - a.z)) / (segment * segment)).coerceIn(0.0, 1.0)
            } else {
                0.0
            }
            val gap = hypot(a.x + (b.x - a.x) * t - pos.x, a.z + (b.z - a.z) * t - pos.z)
            // The strict comparison keeps the earlier segment when gaps are equal.
            if (gap < bestGap) {
                bestGap = gap
                best = start + segment * t
            }
            start += segment
        }
        return best
    }

    /** The yaw facing the way walked at this distance, looking a short way ahead along the walkway. */
    fun heading(distance: Double): Float {
        val from = at(distance)
        val to = at((distance + LOOKAHEAD).coerceAtMost(length))
        // Near the end the lookahead collapses, so the last segment's direction is used; this
        // needs at least two points.
        if (hypot(to.x - from.x, to.z - from.z) < 0.01) return yawBetween(points[points.size - 2], points.last())
        return yawBetween(from, to)
    }

    private fun yawBetween(from: Vec3, to: Vec3): Float =
        Math.toDegrees(atan2(-(to.x - from.x), to.z - from.z)).toFloat()

    companion object {
        private const val LOOKAHEAD = 1.4
    }
}
