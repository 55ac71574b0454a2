/*
 * Moves and tests a pet's box against the solid block boxes around it. Each public query first
 * calls gather, which refills one shared buffer with box corners for a block region. It then scans
 * that buffer with per-axis overlap tests. move clips the box along Y, then X, then Z and may
 * retry with a step. surface, supported, overlaps and ray read the same buffer, and clearLine
 * splits a line into several ray calls. Because boxes, count, cursor, the offset fields and
 * probeLevel are shared object state, a query's results are valid only until the next query
 * starts.
 */
package org.melmevik.polyplus.client.pets

import net.minecraft.class_2266
import net.minecraft.class_2338
import net.minecraft.class_2413
import net.minecraft.class_259
import net.minecraft.class_3486
import net.minecraft.class_3830
import net.minecraft.class_3922
import net.minecraft.class_4770
import net.minecraft.class_5635
import net.minecraft.class_638
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Block-shape collision for pets. The solid collision boxes near a pet are gathered into [boxes]
 * and its motion is shaped around them.
 *
 * Boxes are stored as six consecutive doubles (minX..maxZ).
 */
object PetCollision {

    /** Safe to be in. */
    const val SAFE = 0

    /** Water. */
    const val WATER = 1

    /** Lava, an unloaded block, or a block type that is fatal to be in. */
    const val DANGER = 2

    /** Tolerance for comparing box edges. */
    private const val EPSILON = 1.0E-7

    private const val FLOOR_REACH = 1

    /** Largest number of blocks one gather may visit. */
    private const val MAX_GATHER_BLOCKS = 1024L

    /** Longest piece of a line tested by one ray in [clearLine]. */
    private const val LINE_SEGMENT = 4.0

    /**
     * Flat buffer of six doubles per box, sized for 64 boxes at first; add doubles it when full,
     * so it only ever grows.
     */
    private var boxes = DoubleArray(64 * 6)
    /**
     * Number of valid boxes in the buffer; gather resets it to 0, and entries past count * 6 are
     * stale.
     */
    private var count = 0

    /**
     * Scratch result for clearLine's ray calls; only whether ray hit is used.
     */
    private val lineRay = Ray()
    /**
     * Mutable block position reused by gather, hazardAt, inWater and loaded instead of a new
     * position per block.
     */
    private val cursor = class_2338.class_2339()

    // Block position added to the shape-local boxes handed to [collector].
    private var offsetX = 0.0
    private var offsetY = 0.0
    private var offsetZ = 0.0

    /**
     * Receives each box of one block's shape in shape-local coordinates and shifts it by the
     * offset fields before storing it.
     */
    private val collector = class_259.class_260 { x1, y1, z1, x2, y2, z2 ->
        add(offsetX + x1, offsetY + y1, offsetZ + z1, offsetX + x2, offsetY + y2, offsetZ + z2)
    }

    // Level read by [levelHazard] while a hazard query runs.
    private var probeLevel: class_638? = null

    /**
     * Falls back to DANGER when no level is set, so a probe made outside hazard or sweep reads as
     * dangerous, not safe.
     */
    private val levelHazard = PetFootprint.Probe { bx, by, bz ->
        probeLevel?.let { hazardAt(it, bx, by, bz) } ?: DANGER
    }

    /**
     * Moves a box of [halfWidth] and [height] standing at ([x],[y],[z]) by ([dx],[dy],[dz]), result in
     * [out]. The vertical motion is clipped first, then X, then Z. When the box lands and its
     * horizontal motion is cut, a step of up to [step] is tried and kept if it gets further.
     */
    fun move(
        level: class_638, x: Double, y: Double, z: Double, halfWidth: Double, height: Double,
        dx: Double, dy: Double, dz: Double, step: Double, out: Move,
    ) {
        // Gathers the union of the start and end boxes padded by EPSILON, with the top raised by
        // step so a stepped move sees blocks overhead. Example: x = 0.5, halfWidth = 0.3, dx = 0.4
        // spans X 0.2..1.2 before padding.
        val gathered = gather(
            level,
            min(x - halfWidth, x - halfWidth + dx) - EPSILON,
            min(y, y + dy) - EPSILON,
            min(z - halfWidth, z - halfWidth + dz) - EPSILON,
            max(x + halfWidth, x + halfWidth + dx) + EPSILON,
            max(y + height, y + height + dy) + step + EPSILON,
            max(z + halfWidth, z + halfWidth + dz) + EPSILON,
        )
        // A region over MAX_GATHER_BLOCKS cancels the whole move, and blocked reports any
        // horizontal intent.
        if (!gathered) {
            out.dx = 0.0
            out.dy = 0.0
            out.dz = 0.0
            out.onGround = false
            out.blocked = dx != 0.0 || dz != 0.0
            return
        }

        val minX = x - halfWidth
        val minZ = z - halfWidth
        val maxX = x + halfWidth
        val maxZ = z + halfWidth

        // Y is clipped from the start position. X then uses the box shifted by my, and Z uses the
        // box shifted by both my and mx, so each later axis sees the earlier results.
        var my = clipY(minX, y, minZ, maxX, y + height, maxZ, dy)
        var mx = clipX(minX, y + my, minZ, maxX, y + height + my, maxZ, dx)
        var mz = clipZ(minX + mx, y + my, minZ, maxX + mx, y + height + my, maxZ, dz)

        // Landing means a downward move was cut short by a box top; zero or upward dy never
        // counts, even when resting on a block.
        val landed = dy < 0.0 && my > dy
        // Example: dy = -0.1 stops at my = 0 and dx = 0.3 is cut to 0 by a half-block ledge. With
        // step = 0.6 the box lifts 0.6, moves 0.3, then settles by -0.7 onto the ledge top, giving
        // my = 0.5.
        if (step > 0.0 && landed && (mx != dx || mz != dz)) {
            // Lift by the step, move across, then settle back down; keep it if it got further.
            val up = clipY(minX, y, minZ, maxX, y + height, maxZ, step)
            val sx = clipX(minX, y + up, minZ, maxX, y + height + up, maxZ, dx)
            val sz = clipZ(minX + sx, y + up, minZ, maxX + sx, y + height + up, maxZ, dz)
            // The settle distance covers the whole lift plus the original downward motion, so the
            // box comes to rest on whatever is under the stepped position.
            val down = clipY(minX + sx, y + up, minZ + sz, maxX + sx, y + height + up, maxZ + sz, -up + min(dy, 0.0))
            // Compares squared horizontal distances; the EPSILON margin keeps an equal result from
            // replacing the plain move.
            if (sx * sx + sz * sz > mx * mx + mz * mz + EPSILON) {
                mx = sx
                mz = sz
                my = up + down
            }
        }

        out.dx = mx
        out.dy = my
        out.dz = mz
        out.onGround = landed
        // Uses a tolerance so tiny floating differences are not reported as blocked.
        out.blocked = abs(mx - dx) > EPSILON || abs(mz - dz) > EPSILON
    }

    /** True when the box overlaps a solid, or when the region could not be gathered. */
    fun overlaps(level: class_638, x: Double, y: Double, z: Double, halfWidth: Double, height: Double): Boolean {
        val minX = x - halfWidth
        val minZ = z - halfWidth
        val maxX = x + halfWidth
        val maxZ = z + halfWidth
        val maxY = y + height
        // An ungatherable region counts as overlapping, so an oversized query reads as blocked.
        if (!gather(level, minX, y, minZ, maxX, maxY, maxZ)) return true
        // free shrinks each test by EPSILON, so a box touching a block face does not count as
        // overlapping.
        return !free(minX, y, minZ, maxX, maxY, maxZ)
    }

    /**
     * Highest box top between [bottom] and [top] under the footprint on which a body of [height] fits,
     * or NaN if there is none or the region could not be gathered.
     */
    fun surface(
        level: class_638, x: Double, z: Double, halfWidth: Double, height: Double,
        top: Double, bottom: Double,
    ): Double {
        val minX = x - halfWidth
        val minZ = z - halfWidth
        val maxX = x + halfWidth
        val maxZ = z + halfWidth
        // Gathers up to top + height so the clearance check above the highest candidate still sees
        // the blocks there.
        if (!gather(level, minX, bottom, minZ, maxX, top + height, maxZ)) return Double.NaN

        var best = Double.NaN
        for (i in 0 until count) {
            val at = i * 6
            // Skips boxes that do not overlap the footprint in X and Z by more than EPSILON; a box
            // that only touches an edge is ignored.
            if (boxes[at + 3] <= minX + EPSILON || boxes[at] >= maxX - EPSILON) continue
            if (boxes[at + 5] <= minZ + EPSILON || boxes[at + 2] >= maxZ - EPSILON) continue

            val surface = boxes[at + 4]
            if (surface < bottom - EPSILON || surface > top + EPSILON) continue
            // Candidates not above the current best are skipped before the costlier free scan. The
            // result is the highest top with clearance, not the first one found: tops at 64.0 and
            // 65.5, with 65.5 clear, give 65.5.
            if (!best.isNaN() && surface <= best) continue
            if (free(minX, surface, minZ, maxX, surface + height, maxZ)) best = surface
        }
        return best
    }

    /**
     * True when a box lies under the footprint within [drop] below [y], or when the region could not
     * be gathered.
     */
    fun supported(level: class_638, x: Double, y: Double, z: Double, halfWidth: Double, drop: Double): Boolean {
        val minX = x - halfWidth
        val minZ = z - halfWidth
        val maxX = x + halfWidth
        val maxZ = z + halfWidth
        // Only boxes whose top is at or above bottom and whose base is at or below y count as
        // support.
        val bottom = y - drop
        // An ungatherable region reports support, so an oversized query is not treated as a drop.
        if (!gather(level, minX, bottom, minZ, maxX, y, maxZ)) return true

        for (i in 0 until count) {
            val at = i * 6
            if (boxes[at + 3] <= minX + EPSILON || boxes[at] >= maxX - EPSILON) continue
            if (boxes[at + 5] <= minZ + EPSILON || boxes[at + 2] >= maxZ - EPSILON) continue
            if (boxes[at + 4] >= bottom - EPSILON && boxes[at + 1] <= y + EPSILON) return true
        }
        return false
    }

    fun bottom(level: class_638): Double = level.method_31607().toDouble()

    /** Worst hazard the footprint touches, one of [SAFE], [WATER] or [DANGER]. */
    fun hazard(level: class_638, x: Double, y: Double, z: Double, halfWidth: Double, height: Double): Int {
        // probeLevel is set only for the duration of the PetFootprint call, which reaches the
        // level through levelHazard.
        probeLevel = level
        val hazard = PetFootprint.hazard(x, y, z, halfWidth, height, levelHazard)
        probeLevel = null
        return hazard
    }

    /** Worst hazard the footprint touches along the motion ([dx],[dy],[dz]). */
    fun sweep(
        level: class_638, x: Double, y: Double, z: Double, dx: Double, dy: Double, dz: Double,
        halfWidth: Double, height: Double,
    ): Int {
        probeLevel = level
        val hazard = PetFootprint.sweep(x, y, z, dx, dy, dz, halfWidth, height, levelHazard)
        probeLevel = null
        return hazard
    }

    /** Result of [move]. */
    class Move {
        var dx = 0.0
        var dy = 0.0
        var dz = 0.0
        var onGround = false
        var blocked = false
    }

    /**
     * Returns false at the first box that overlaps the given box on all three axes by more than
     * EPSILON; boxes that only touch faces leave it free.
     */
    private fun free(minX: Double, minY: Double, minZ: Double, maxX: Double, maxY: Double, maxZ: Double): Boolean {
        for (i in 0 until count) {
            val at = i * 6
            if (boxes[at + 3] > minX + EPSILON && boxes[at] < maxX - EPSILON
                && boxes[at + 4] > minY + EPSILON && boxes[at + 1] < maxY - EPSILON
                && boxes[at + 5] > minZ + EPSILON && boxes[at + 2] < maxZ - EPSILON
            ) {
                return false
            }
        }
        return true
    }

    /**
     * Nearest box the segment from ([x0],[y0],[z0]) to ([x1],[y1],[z1]) enters, result in [out]. False
     * if none is hit or the region could not be gathered.
     */
    fun ray(
        level: class_638,
        x0: Double,
        y0: Double,
        z0: Double,
        x1: Double,
        y1: Double,
        z1: Double,
        out: Ray
    ): Boolean {
        // Gathers the segment's bounding box, so a long segment can exceed MAX_GATHER_BLOCKS and
        // return false; clearLine keeps its pieces short.
        if (!gather(
                level,
                Math.min(x0, x1),
                Math.min(y0, y1),
                Math.min(z0, z1),
                Math.max(x0, x1),
                Math.max(y0, y1),
                Math.max(z0, z1)
            )
        ) return false

        val dx = x1 - x0
        val dy = y1 - y0
        val dz = z1 - z0
        // nearest holds the smallest entry fraction among hit boxes, and nearestAxis records which
        // slab set it so the normal can be built.
        var nearest = Double.POSITIVE_INFINITY
        var nearestAxis = -1
        for (i in 0 until count) {
            val at = i * 6
            // Slab test: t0..t1 is the part of the segment inside every slab checked so far,
            // starting as the whole segment 0..1.
            var t0 = 0.0
            var t1 = 1.0
            // entry stays -1 when the segment starts inside or on the box, and such boxes are
            // dropped at the end, so a ray starting in a block does not hit that block.
            var entry = -1
            var hit = true
            for (axis in 0..2) {
                val start = when (axis) {
                    0 -> x0
                    1 -> y0
                    else -> z0
                }
                val delta = when (axis) {
                    0 -> dx
                    1 -> dy
                    else -> dz
                }
                val lo = boxes[at + axis]
                val hi = boxes[at + 3 + axis]
                // On an axis with no motion the segment hits only if its start lies strictly
                // inside the slab; starting on a face misses.
                if (Math.abs(delta) < EPSILON) {
                    if (start <= lo || start >= hi) {
                        hit = false
                        break
                    }
                    continue
                }
                // Example: start 0.5, delta 2.0 and slab 1..2 give a = 0.25 and b = 0.75.
                var a = (lo - start) / delta
                var b = (hi - start) / delta
                if (a > b) {
                    val swap = a
                    a = b
                    b = swap
                }
                if (a > t0) {
                    t0 = a
                    entry = axis
                }
                t1 = Math.min(t1, b)
                // An empty interval means the slabs never overlap along the segment, so this box
                // is missed.
                if (t0 > t1) {
                    hit = false
                    break
                }
            }
            if (hit && entry >= 0 && t0 < nearest) {
                nearest = t0
                nearestAxis = entry
            }
        }
        if (nearestAxis < 0) return false
        out.fraction = nearest
        // The normal points against the motion on the entry axis: moving toward +X into a box
        // gives normalX = -1.
        out.normalX = if (nearestAxis == 0) (if (dx > 0.0) -1 else 1) else 0
        out.normalY = if (nearestAxis == 1) (if (dy > 0.0) -1 else 1) else 0
        out.normalZ = if (nearestAxis == 2) (if (dz > 0.0) -1 else 1) else 0
        return true
    }

    /** True when no box lies on the segment, tested in pieces of at most [LINE_SEGMENT] blocks. */
    fun clearLine(level: class_638, x0: Double, y0: Double, z0: Double, x1: Double, y1: Double, z1: Double): Boolean {
        val dx = x1 - x0
        val dy = y1 - y0
        val dz = z1 - z0
        val length = sqrt(dx * dx + dy * dy + dz * dz)
        // Example: a 10-block line gives ceil(2.5) = 3 pieces of about 3.33 blocks. A zero-length
        // line still runs one ray.
        val steps = (ceil(length / LINE_SEGMENT).toInt()).coerceAtLeast(1)
        for (i in 0 until steps) {
            val t0 = i.toDouble() / steps
            val t1 = (i + 1).toDouble() / steps
            // Stops at the first piece that reports a hit; the hit details left in lineRay are not
            // read.
            if (ray(level, x0 + dx * t0, y0 + dy * t0, z0 + dz * t0, x0 + dx * t1, y0 + dy * t1, z0 + dz * t1, lineRay)) {
                return false
            }
        }
        return true
    }

    fun inWater(level: class_638, x: Double, y: Double, z: Double): Boolean {
        cursor.method_10103(floor(x).toInt(), floor(y).toInt(), floor(z).toInt())
        // Floors each coordinate to its block, so -0.5 maps to block -1.
        return level.method_22340(cursor) && level.method_8316(cursor).method_15767(class_3486.field_15517)
    }

    fun loaded(level: class_638, x: Double, y: Double, z: Double): Boolean {
        cursor.method_10103(floor(x).toInt(), floor(y).toInt(), floor(z).toInt())
        return level.method_22340(cursor)
    }

    fun time(level: class_638): Long = level.method_8510()

    /** Result of [ray]. */
    class Ray {
        var fraction = 1.0
        var normalX = 0
        var normalY = 0
        var normalZ = 0
    }

    private fun hazardAt(level: class_638, x: Int, y: Int, z: Int): Int {
        cursor.method_10103(x, y, z)
        // Checked before the block state is read, so an unloaded block counts as DANGER.
        if (!level.method_22340(cursor)) return DANGER

        val state = level.method_8320(cursor)
        val fluid = state.method_26227()

        // This fluid check runs before the block-type check, and WATER is returned only when
        // neither matches, so DANGER outranks WATER for one block.
        if (fluid.method_15767(class_3486.field_15518)) return DANGER
        // These block types are fatal to stand in.
        return when (state.method_26204()) {
            is class_4770, is class_2266, is class_2413, is class_3922, is class_3830, is class_5635,
            -> DANGER

            else -> if (fluid.method_15767(class_3486.field_15517)) WATER else SAFE
        }
    }

    /**
     * Fills [boxes] with the collision boxes of the blocks in the region, one block below it included.
     * A block in an unloaded chunk counts as a full cube.
     *
     * @return false if the region is empty or covers more than [MAX_GATHER_BLOCKS] blocks.
     */
    private fun gather(
        level: class_638,
        minX: Double,
        minY: Double,
        minZ: Double,
        maxX: Double,
        maxY: Double,
        maxZ: Double
    ): Boolean {
        // Clears the buffer first, so the false return below leaves it empty.
        count = 0

        val x0 = Math.floor(minX).toInt()
        val x1 = Math.floor(maxX).toInt()
        // One extra layer below minY is read, so a block underneath whose collision shape rises
        // above its own cell still contributes.
        val y0 = Math.floor(minY).toInt() - 1
        val y1 = Math.floor(maxY).toInt()
        val z0 = Math.floor(minZ).toInt()
        val z1 = Math.floor(maxZ).toInt()
        // Counts whole blocks, the extra layer included, in Long so a huge region cannot overflow.
        // Example: X 0.2..0.8, Y 64.0..65.8, Z 0.2..0.8 gives 1 * 3 * 1 = 3 blocks (Y 63..65).
        val volume = (x1.toLong() - x0 + 1) * (y1.toLong() - y0 + 1) * (z1.toLong() - z0 + 1)
        if (x1 < x0 || y1 < y0 || z1 < z0 || volume > MAX_GATHER_BLOCKS) return false

        // Visit order sets the box order in the buffer, which matters only for ties in ray, where
        // the first box found wins.
        for (bx in x0..x1) {
            for (bz in z0..z1) {
                for (by in y0..y1) {
                    cursor.method_10103(bx, by, bz)
                    // Unloaded blocks are added as full cubes, so every query treats unseen space
                    // as solid.
                    if (!level.method_22340(cursor)) {
                        add(bx.toDouble(), by.toDouble(), bz.toDouble(), bx + 1.0, by + 1.0, bz + 1.0)
                        continue
                    }

                    val state = level.method_8320(cursor)
                    if (state.method_26215()) continue

                    val shape = state.method_26220(level, cursor)
                    if (shape.method_1110()) continue

                    // Must be set before method_1089 runs, because collector reads these offsets
                    // for each box it receives.
                    offsetX = bx.toDouble()
                    offsetY = by.toDouble()
                    offsetZ = bz.toDouble()
                    shape.method_1089(collector)
                }
            }
        }
        return true
    }

    private fun add(minX: Double, minY: Double, minZ: Double, maxX: Double, maxY: Double, maxZ: Double) {
        // Doubles capacity when the next six slots would not fit.
        if ((count + 1) * 6 > boxes.size) boxes = boxes.copyOf(boxes.size * 2)

        val at = count * 6
        boxes[at] = minX
        boxes[at + 1] = minY
        boxes[at + 2] = minZ
        boxes[at + 3] = maxX
        boxes[at + 4] = maxY
        boxes[at + 5] = maxZ
        count += 1
    }

    // Axis-aligned sweeps of a box against the gathered boxes.

    private fun clipY(
        minX: Double,
        minY: Double,
        minZ: Double,
        maxX: Double,
        maxY: Double,
        maxZ: Double,
        delta: Double
    ): Double {
        if (delta == 0.0) return 0.0

        var result = delta
        for (i in 0 until count) {
            val at = i * 6
            // Only boxes that overlap the moving box in X and Z by more than EPSILON can limit
            // vertical motion.
            if (boxes[at + 3] <= minX + EPSILON || boxes[at] >= maxX - EPSILON) continue
            if (boxes[at + 5] <= minZ + EPSILON || boxes[at + 2] >= maxZ - EPSILON) continue

            // Moving up, only boxes whose bottom is at or above the box top limit the move, and
            // boxes already overlapping are ignored. Example: top 65.0, block bottom 65.4, delta
            // 1.0 gives 0.4.
            if (result > 0.0 && maxY <= boxes[at + 1] + EPSILON) {
                result = min(result, boxes[at + 1] - maxY)
            } else if (result < 0.0 && minY >= boxes[at + 4] - EPSILON) {
                // Moving down, the result is raised to the gap to the nearest box top at or below
                // the feet.
                result = max(result, boxes[at + 4] - minY)
            }
        }
        return result
    }

    /**
     * Same sweep as clipY along X, filtering boxes by Y and Z overlap instead.
     */
    private fun clipX(
        minX: Double,
        minY: Double,
        minZ: Double,
        maxX: Double,
        maxY: Double,
        maxZ: Double,
        delta: Double
    ): Double {
        if (delta == 0.0) return 0.0

        var result = delta
        for (i in 0 until count) {
            val at = i * 6
            if (boxes[at + 4] <= minY + EPSILON || boxes[at + 1] >= maxY - EPSILON) continue
            if (boxes[at + 5] <= minZ + EPSILON || boxes[at + 2] >= maxZ - EPSILON) continue

            // Example: maxX 10.7, block face at 11.0 and delta 0.5 give 0.3.
            if (result > 0.0 && maxX <= boxes[at] + EPSILON) {
                result = min(result, boxes[at] - maxX)
            } else if (result < 0.0 && minX >= boxes[at + 3] - EPSILON) {
                result = max(result, boxes[at + 3] - minX)
            }
        }
        return result
    }

    /**
     * Same sweep along Z, filtering boxes by X and Y overlap.
     */
    private fun clipZ(
        minX: Double,
        minY: Double,
        minZ: Double,
        maxX: Double,
        maxY: Double,
        maxZ: Double,
        delta: Double
    ): Double {
        if (delta == 0.0) return 0.0

        var result = delta
        for (i in 0 until count) {
            val at = i * 6
            if (boxes[at + 3] <= minX + EPSILON || boxes[at] >= maxX - EPSILON) continue
            if (boxes[at + 4] <= minY + EPSILON || boxes[at + 1] >= maxY - EPSILON) continue

            // Moving toward +Z the gap to the nearest near face caps the move; moving toward -Z
            // the gap to the nearest far face does.
            if (result > 0.0 && maxZ <= boxes[at + 2] + EPSILON) {
                result = min(result, boxes[at + 2] - maxZ)
            } else if (result < 0.0 && minZ >= boxes[at + 5] - EPSILON) {
                result = max(result, boxes[at + 5] - minZ)
            }
        }
        return result
    }
}
