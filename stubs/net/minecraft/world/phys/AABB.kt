// Stand-in for Minecraft's axis-aligned box (host class, not rebuilt): grown, tested and clipped
// by a segment, as entity picking does.
package net.minecraft.world.phys

import java.util.Optional
import kotlin.math.max
import kotlin.math.min

class AABB(x1: Double, y1: Double, z1: Double, x2: Double, y2: Double, z2: Double) {
    val minX = min(x1, x2)
    val minY = min(y1, y2)
    val minZ = min(z1, z2)
    val maxX = max(x1, x2)
    val maxY = max(y1, y2)
    val maxZ = max(z1, z2)

    constructor(from: Vec3, to: Vec3) : this(from.x, from.y, from.z, to.x, to.y, to.z)

    /** Stretched by the vector on the side it points to. */
    fun expandTowards(x: Double, y: Double, z: Double): AABB = AABB(
        if (x < 0) minX + x else minX, if (y < 0) minY + y else minY, if (z < 0) minZ + z else minZ,
        if (x > 0) maxX + x else maxX, if (y > 0) maxY + y else maxY, if (z > 0) maxZ + z else maxZ,
    )

    fun inflate(amount: Double): AABB =
        AABB(minX - amount, minY - amount, minZ - amount, maxX + amount, maxY + amount, maxZ + amount)

    fun contains(point: Vec3): Boolean =
        point.x >= minX && point.x < maxX && point.y >= minY && point.y < maxY && point.z >= minZ && point.z < maxZ

    fun intersects(other: AABB): Boolean =
        minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY && minZ < other.maxZ && maxZ > other.minZ

    /** Where the segment [from]-[to] enters the box, if it does. */
    fun clip(from: Vec3, to: Vec3): Optional<Vec3> {
        // Because enter starts at 0, a segment that starts inside the box gives [from] itself
        // here, unlike Minecraft, whose clip gives empty then.
        var enter = 0.0
        var leave = 1.0
        val starts = doubleArrayOf(from.x, from.y, from.z)
        val deltas = doubleArrayOf(to.x - from.x, to.y - from.y, to.z - from.z)
        val lows = doubleArrayOf(minX, minY, minZ)
        val highs = doubleArrayOf(maxX, maxY, maxZ)
        for (axis in 0..2) {
            // Only an exactly zero delta skips the slab here, where Minecraft treats any delta
            // within 1.0E-7 of zero as parallel.
            if (deltas[axis] == 0.0) {
                if (starts[axis] < lows[axis] || starts[axis] > highs[axis]) return Optional.empty()
                continue
            }
            val a = (lows[axis] - starts[axis]) / deltas[axis]
            val b = (highs[axis] - starts[axis]) / deltas[axis]
            enter = max(enter, min(a, b))
            leave = min(leave, max(a, b))
            if (enter > leave) return Optional.empty()
        }
        return Optional.of(Vec3(from.x + deltas[0] * enter, from.y + deltas[1] * enter, from.z + deltas[2] * enter))
    }

    /** Intermediary names of [expandTowards], [inflate], [contains] and [clip]. */
    fun method_1012(x: Double, y: Double, z: Double): AABB = expandTowards(x, y, z)
    fun method_1014(amount: Double): AABB = inflate(amount)
    fun method_1006(point: Vec3): Boolean = contains(point)
    fun method_992(from: Vec3, to: Vec3): Optional<Vec3> = clip(from, to)
}
