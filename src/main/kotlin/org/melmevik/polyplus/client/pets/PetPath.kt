/*
 * Runs a bounded, resumable A* search for a pet, in slices of work that the caller meters out.
 * start seeds a root node and resets all tables. Repeated step calls then pop the lowest-f node
 * from a binary heap and expand it through the walking or flying neighbour rules. open interns
 * each cell through an open-addressed key table into parallel per-node arrays. finish walks the
 * parent chain from the goal node or the best node into the interleaved points array, which
 * callers read with x, y and z from index up to count.
 */
package org.melmevik.polyplus.client.pets

import net.minecraft.class_638
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Bounded, resumable A* that plans a short walkable (or flyable) path for a pet over the loaded world.
 *
 * Every grounded node is a position the body could rest at under gravity ([PetCollision.surface]),
 * probed with the pet's hitbox; flying nodes only need open air for the body box.
 *
 * Everything is allocation-light and incremental: the heap and node pool are fixed arrays, the
 * closed set is a per-node flag, and the open-index is an open-addressed table cleared on each new
 * search.
 *
 * Search nodes stand at a block centre (`cx + 0.5, y, cz + 0.5`) and store their own `y`, so each
 * grounded neighbour is re-resolved against the world rather than assumed at a fixed height.
 */
class PetPath {
    /**
     * The lifecycle runs Idle → Searching on start, then Found or Failed from finish or a missing
     * level. clear returns the search to Idle from any state.
     */
    enum class State { Idle, Searching, Found, Failed }

    var state: State = State.Idle
        private set

    /** Whether the found path ends at the goal rather than at the closest node reached. */
    var reached: Boolean = false
        private set

    /**
     * The level is held only while a search runs; finish and clear null it. A Searching step that
     * finds it null fails the search at once.
     */
    private var level: class_638? = null
    private var flying = false
    private var swimmer = false

    /** Planner hitbox. */
    private var halfWidth = 0.3
    private var height = 0.6

    /** Work charged per node expansion, from the hitbox size (see [probeCost]). */
    private var nodeCost = 1

    /** Node-expansion credit and the work done in the current step. */
    private val credit = PetPathCredit()

    val work: Int get() = credit.work

    var goalX = 0.0
        private set
    var goalY = 0.0
        private set
    var goalZ = 0.0
        private set

    /** Waypoints of the found path: [0, count). [index] is the waypoint being driven toward. */
    private var points = DoubleArray(192)
    var count = 0
        private set
    var index = 0

    /**
     * Waypoints are stored as interleaved x, y, z triples, so waypoint i sits at offsets 3i to
     * 3i+2; only i below count is meaningful.
     */
    fun x(i: Int): Double = points[i * 3]
    fun y(i: Int): Double = points[i * 3 + 1]
    fun z(i: Int): Double = points[i * 3 + 2]

    /** Found and not yet fully followed. */
    val active: Boolean get() = state == State.Found && index < count

    /**
     * Drops the path and the carried credit, but leaves the goal and node arrays as they are; they
     * are reset by the next start.
     */
    fun clear() {
        state = State.Idle; count = 0; index = 0; reached = false
        level = null
        credit.reset()
    }

    /**
     * Begins a search toward `(toX, toY, toZ)`. The world is queried from [step].
     */
    fun start(
        level: class_638,
        fromX: Double, fromY: Double, fromZ: Double,
        toX: Double, toY: Double, toZ: Double,
        flying: Boolean, swimmer: Boolean, halfWidth: Double, height: Double,
    ) {
        this.level = level
        this.flying = flying
        this.swimmer = swimmer
        this.halfWidth = halfWidth
        this.height = height
        nodeCost = probeCost(halfWidth, height)
        goalX = toX; goalY = toY; goalZ = toZ
        // The floored start cell anchors the reach box in outside, the key offsets in key, and the
        // flying height limit MAX_RISE.
        originX = floor(fromX).toInt(); originY = floor(fromY).toInt(); originZ = floor(fromZ).toInt()
        // Only keys is zeroed. Each node's closed flag is reset when open creates it, so stale
        // flags from the previous search are never read.
        nodes = 0; heapSize = 0; keys.fill(0)
        best = -1; bestH = Double.POSITIVE_INFINITY
        reached = false
        count = 0; index = 0
        credit.reset()
        state = State.Searching
        // Root is "where I am". Flying seeds a whole-block y; grounded seeds the foot y.
        val sy = if (flying) floor(fromY) else fromY
        val sh = heuristic(originX + 0.5, sy, originZ + 0.5)
        startH = sh
        // A parent of -1 marks the root and ends the parent-chain walks in finish.
        open(originX, sy, originZ, 0.0, -1)
    }

    /**
     * Advances the search within [budget] work, doing at most [headroom] work in this step.
     * Returns how much of [budget] was used.
     */
    fun step(budget: Int, headroom: Int = Int.MAX_VALUE): Int {
        // Credit is armed before the state check, so that end can report usage and drop the carry
        // even when no search is running.
        credit.begin(nodeCost, budget, headroom)
        if (state != State.Searching) return credit.end(searching = false)
        val level = level ?: run {
            state = State.Failed
            return credit.end(searching = false)
        }

        while (credit.affordable()) {
            // The search fails when the open heap is exhausted or the node pool is full. finish
            // may still keep a partial path toward the best node.
            if (heapSize == 0 || nodes >= MAX_NODES) { finish(false); break }
            val current = pop()
            // A node can be pushed more than once when a cheaper g reopens it; stale heap entries
            // for already-closed nodes are skipped without charging work.
            if (closed[current]) continue
            closed[current] = true
            credit.charge()
            val cx = nodeX[current]; val cy = nodeY[current]; val cz = nodeZ[current]
            val h = heuristic(cx + 0.5, cy, cz + 0.5)
            // best tracks the expanded node with the lowest heuristic, which is the end of any
            // partial path.
            if (h < bestH) { bestH = h; best = current }
            // The arrival node becomes the path's end even if another node had a lower heuristic.
            if (arrived(cx + 0.5, cy, cz + 0.5)) { best = current; finish(true); break }
            if (flying) expandFlying(level, current, cx, cy, cz) else expandWalking(level, current, cx, cy, cz)
        }
        // Stopping because credit ran out leaves the state Searching, so the next step resumes
        // with the same heap and tables.
        return credit.end(state == State.Searching)
    }

    private var originX = 0
    private var originY = 0
    private var originZ = 0

    /** The heuristic of the root, for [finish] to measure progress against. */
    private var startH = 0.0

    /** Per-node columns, indexed by node id. */
    private val nodeX = IntArray(MAX_NODES)
    private val nodeZ = IntArray(MAX_NODES)
    /**
     * y is kept as a double because grounded nodes store the exact surface height, not a whole
     * block.
     */
    private val nodeY = DoubleArray(MAX_NODES)
    private val nodeG = DoubleArray(MAX_NODES)
    private val nodeF = DoubleArray(MAX_NODES)
    private val nodeParent = IntArray(MAX_NODES)
    private val closed = BooleanArray(MAX_NODES)
    private var nodes = 0

    /**
     * The heap is four times the node count to hold duplicate pushes from reopened nodes.
     */
    private val heap = IntArray(MAX_NODES * HEAP_FACTOR)
    private var heapSize = 0

    /** Open-addressed `key → node` table (keys are never 0, so 0 marks an empty slot); cleared on a new [start]. */
    private val keys = IntArray(TABLE)
    private val slots = IntArray(TABLE)

    /**
     * A value of -1 means no node has been expanded, and finish then fails.
     */
    private var best = -1
    private var bestH = Double.POSITIVE_INFINITY

    /** Parent chain → waypoints, written directly into [points] (no intermediate path rebuild). */
    private fun finish(found: Boolean) {
        this.level = null
        // A partial path is kept only if its best node made real progress toward the goal.
        val b = best
        // The test keeps a partial path only when its best heuristic is at least GREED ×
        // PROGRESS_BLOCKS below the root's. For example, a root 10 blocks away has startH = 13, so
        // the best node needs h ≤ 11.7, which is 9 blocks or closer.
        if (b >= 0 && (found || !(bestH > startH - GREED * PROGRESS_BLOCKS))) {
            var n = 0
            var c = b
            while (c >= 0) { n++; c = nodeParent[c] }
            // Capacity grows to at least double the current waypoint slots without copying,
            // because every slot is rewritten below; 64 slots and n = 100 give 128 slots.
            if (points.size < n * 3) points = DoubleArray(maxOf(n, points.size / 3 * 2) * 3)
            // The chain runs from the end back to the root, so it is written from the last slot
            // down, leaving the root at waypoint 0.
            var w = n - 1
            c = b
            while (c >= 0) {
                points[w * 3] = nodeX[c] + 0.5
                points[w * 3 + 1] = nodeY[c]
                points[w * 3 + 2] = nodeZ[c] + 0.5
                w--
                c = nodeParent[c]
            }
            count = n
            // A single-node path has no waypoint past the start.
            index = if (n > 1) 1 else 0
            reached = found
            state = State.Found
            return
        }
        state = State.Failed
    }

    private fun arrived(cx: Double, cy: Double, cz: Double): Boolean {
        // Arrival means within 1.2 blocks horizontally, and within 1.5 blocks vertically when
        // grounded or 1.2 blocks when flying.
        val dx = cx - goalX; val dz = cz - goalZ
        val dy = cy - goalY
        return dx * dx + dz * dz <= ARRIVE_BLOCKS * ARRIVE_BLOCKS && abs(dy) <= (if (flying) ARRIVE_BLOCKS else ARRIVE_HEIGHT)
    }

    // ───────────────────────── expansion ─────────────────────────

    private fun expandWalking(level: class_638, current: Int, cx: Int, cy: Double, cz: Int) {
        // Hazard code 1 is water, 2 is lava.
        val inWater = PetCollision.hazard(level, cx + 0.5, cy, cz + 0.5, halfWidth, height) == 1
        // DX and DZ list the four cardinal steps in entries 0–3 and the four diagonals in entries
        // 4–7.
        for (d in 0 until 8) {
            val nx = cx + DX[d]; val nz = cz + DZ[d]
            if (outside(nx, nz)) continue
            // stand resolves the neighbour's resting height between 1.1 blocks above and 3 blocks
            // below the current foot, or returns NaN when there is no such height.
            val ny = stand(level, nx, nz, cy)
            if (ny.isNaN()) continue
            // No cutting corners: a diagonal needs both flanking cardinals to be standable & near-level.
            if (d >= 4) {
                val sa = stand(level, cx + DX[d], cz, cy); if (sa.isNaN()) continue
                val sb = stand(level, cx, cz + DZ[d], cy); if (sb.isNaN()) continue
                if (abs(sa - cy) > STEP || abs(sb - cy) > STEP
                    || abs(sa - ny) > STEP || abs(sb - ny) > STEP) continue
            }
            val rise = ny - cy
            // A jump needs room above the current node for the body plus the rise.
            if (rise > STEP) {
                // The current column is probed with the body stretched by the rise, in a window
                // pinned to the current foot. A non-finite result means there is no room to jump.
                val ledge = PetCollision.surface(level, cx + 0.5, cz + 0.5, halfWidth, height + rise, cy + EPS, cy - EPS)
                if (!ledge.isFinite()) continue
            }
            // Lava is refused; water only for swimmers or a pet already in it.
            val h = PetCollision.hazard(level, nx + 0.5, ny, nz + 0.5, halfWidth, height)
            if (h == 2 || h == 1 && !swimmer && !inWater) continue
            // Costs add up per move; a diagonal that drops 2 blocks costs 1.4142 + 2 × 0.4 =
            // 2.2142. The water charge can only apply when the pet is already in water.
            var cost = if (d >= 4) DIAGONAL else 1.0
            if (rise > STEP) cost += JUMP_COST
            if (rise < -STEP) cost += -rise * DROP_COST
            if (h == 1 && !swimmer) cost += WATER_COST
            open(nx, ny, nz, nodeG[current] + cost, current)
        }
    }

    private fun expandFlying(level: class_638, current: Int, cx: Int, cy: Double, cz: Int) {
        // Directions 0–7 move horizontally at the same height, 8 moves up one block and 9 moves
        // down one block.
        for (d in 0 until 10) {
            val dx = if (d < 8) DX[d] else 0
            val dz = if (d < 8) DZ[d] else 0
            val dy = when (d) { 8 -> 1; 9 -> -1; else -> 0 }
            val nx = cx + dx; val nz = cz + dz; val ny = cy + dy
            val diagonal = d in 4..7
            if (outside(nx, nz)) continue
            // Flying y values stay whole blocks, because the root is floored and each step moves
            // ±1. The vertical limit is measured from the start cell, not from the goal.
            if (abs(ny - originY) > MAX_RISE) continue
            if (!air(level, nx, ny, nz)) continue
            // Refuse a diagonal cutting a solid corner.
            if (diagonal && (!air(level, cx + dx, cy, cz) || !air(level, cx, cy, cz + dz))) continue
            // Water is allowed while flying; only lava at the neighbour rules it out.
            val h = PetCollision.hazard(level, nx + 0.5, ny + EPS, nz + 0.5, halfWidth, height + AIR_LIFT)
            if (h == 2) continue
            // …nor one whose corner is lava.
            if (diagonal && (danger(level, cx + dx, cy, cz) || danger(level, cx, cy, cz + dz))) continue
            val cost = if (diagonal) DIAGONAL else 1.0
            open(nx, ny, nz, nodeG[current] + cost, current)
        }
    }

    /** Whether the cell's occupied space is lava. */
    private fun danger(level: class_638, x: Int, y: Double, z: Int): Boolean =
        PetCollision.hazard(level, x + 0.5, y + EPS, z + 0.5, halfWidth, height + AIR_LIFT) == 2

    /** True when the pet's body box would fit in this cell's open space (loaded + non-solid). */
    private fun air(level: class_638, x: Int, y: Double, z: Int): Boolean =
        PetCollision.loaded(level, x + 0.5, y, z + 0.5)
            && !PetCollision.overlaps(level, x + 0.5, y + AIR_LIFT, z + 0.5, halfWidth, height)

    /** Ground-by-collision: where the pet's hitbox rests in column `(x,z)` near [fromY], or NaN. */
    private fun stand(level: class_638, x: Int, z: Int, fromY: Double): Double {
        if (!PetCollision.loaded(level, x + 0.5, fromY, z + 0.5)) return Double.NaN
        // The hitbox is dropped through the column from 1.1 blocks above the foot down to 3 blocks
        // below it.
        return PetCollision.surface(level, x + 0.5, z + 0.5, halfWidth, height, fromY + JUMP, fromY - MAX_DROP)
    }

    /**
     * Reach is a square of 32 blocks around the start cell. It also keeps the horizontal key
     * offsets well inside their 8-bit range.
     */
    private fun outside(x: Int, z: Int) = abs(x - originX) > MAX_REACH || abs(z - originZ) > MAX_REACH

    /** Weighted to be a little greedy, so the search stays on the goal's bearing and abandons
     *  wandering routes quickly. */
    private fun heuristic(x: Double, y: Double, z: Double): Double {
        val dx = x - goalX; val dy = y - goalY; val dz = z - goalZ
        // Scaling Euclidean distance by 1.3 overestimates the remaining cost, so found paths are
        // not guaranteed shortest; a goal 10 blocks away scores 13.
        return sqrt(dx * dx + dy * dy + dz * dz) * GREED
    }

    // ───────────────────────── open set ─────────────────────────

    private fun open(x: Int, y: Double, z: Int, g: Double, parent: Int) {
        val key = key(x, y, z)
        // Multiplying by HASH_MIX and keeping the top TABLE_BITS bits gives a slot from 0 to
        // TABLE-1. Collisions probe linearly to the next slot, wrapping around.
        var slot = (key * HASH_MIX ushr (32 - TABLE_BITS))
        while (true) {
            val k = keys[slot]
            if (k == 0) break
            if (k == key) {
                val n = slots[slot]
                // A closed node is never reopened. An open node is updated only on a strictly
                // cheaper g and then pushed again; its older heap entry is later skipped.
                if (closed[n] || g >= nodeG[n]) return
                nodeG[n] = g; nodeF[n] = g + heuristic(x + 0.5, y, z + 0.5); nodeParent[n] = parent
                push(n); return
            }
            slot = (slot + 1) and (TABLE - 1)
        }
        // When the pool is full, new cells are silently ignored, and step then fails the search on
        // its next check.
        if (nodes >= MAX_NODES) return
        val n = nodes++
        keys[slot] = key; slots[slot] = n
        nodeX[n] = x; nodeY[n] = y; nodeZ[n] = z
        nodeG[n] = g; nodeF[n] = g + heuristic(x + 0.5, y, z + 0.5); nodeParent[n] = parent; closed[n] = false
        push(n)
    }

    private fun key(x: Int, y: Double, z: Int): Int {
        val kx = (x - originX + KEY_HALF) and KEY_MASK
        val kz = (z - originZ + KEY_HALF) and KEY_MASK
        // y is floored with EPS slack, so a foot resting within 0.001 below a block boundary
        // shares the cell above it.
        val ky = (floor(y + EPS).toInt() - originY + KEY_HALF) and KEY_MASK
        // The three 8-bit offsets are packed as x, y, z; the +1 keeps every key non-zero. The
        // start cell gives (128 << 16 | 128 << 8 | 128) + 1 = 8421505.
        return ((kx shl 16) or (ky shl 8) or kz) + 1
    }

    private fun push(n: Int) {
        // When the heap is full, the node is not queued.
        if (heapSize >= heap.size) return
        var i = heapSize++
        heap[i] = n
        while (i > 0) {
            val p = (i - 1) / 2
            // Sift-up keeps the lowest f at heap[0], and an equal f stops the climb.
            if (nodeF[heap[p]] <= nodeF[heap[i]]) break
            swap(i, p); i = p
        }
    }

    private fun pop(): Int {
        val top = heap[0]
        // pop requires a non-empty heap; step checks heapSize before calling it.
        heapSize--
        heap[0] = heap[heapSize]
        var i = 0
        while (true) {
            val l = i * 2 + 1
            if (l >= heapSize) break
            val r = l + 1
            val m = if (r < heapSize && nodeF[heap[r]] < nodeF[heap[l]]) r else l
            // Sift-down swaps with the smaller child until the parent is no larger than that
            // child.
            if (nodeF[heap[i]] <= nodeF[heap[m]]) break
            swap(i, m); i = m
        }
        return top
    }

    private fun swap(a: Int, b: Int) { val t = heap[a]; heap[a] = heap[b]; heap[b] = t }

    companion object {
        const val MAX_NODES = 512
        const val MAX_REACH = 32
        const val MAX_DROP = 3.0

        /** Highest rise walked without a jump, and the level tolerance across a diagonal's corners. */
        const val STEP = 0.6

        /** Highest surface above the current foot a grounded neighbour is looked for. */
        const val JUMP = 1.1

        /**
         * The vertical limit is 24 blocks from the start cell, for flying only; it keeps ky within
         * its 8-bit key range.
         */
        private const val MAX_RISE = 24
        private const val HEAP_FACTOR = 4

        /** Block probes priced as one unit of work. */
        private const val BASE_PROBE_BLOCKS = 12

        /**
         * ARRIVE_HEIGHT is used only for grounded searches.
         */
        private const val ARRIVE_BLOCKS = 1.2
        private const val ARRIVE_HEIGHT = 1.5
        /**
         * DIAGONAL is the length of a one-block diagonal step.
         */
        private const val DIAGONAL = 1.4142
        private const val JUMP_COST = 0.6

        /** Per block dropped beyond a step. */
        private const val DROP_COST = 0.4

        /** Wading through water without being a swimmer. */
        private const val WATER_COST = 6.0

        /** Goal-distance weight: a little above optimal ⇒ greedy-ish, far fewer expansions. */
        private const val GREED = 1.3

        /** Progress toward the goal a partial path must have made to be kept. */
        private const val PROGRESS_BLOCKS = 1.0

        /** Float slack for probes at block boundaries. */
        private const val EPS = 1e-3

        /** Extra clearance above the body box for flying probes. */
        private const val AIR_LIFT = 0.05

        /**
         * The table has 2048 slots, four times MAX_NODES, so probe chains stay short.
         */
        private const val TABLE_BITS = 11
        private const val TABLE = 1 shl TABLE_BITS
        private const val HASH_MIX = -1640531527 // 0x9E3779B9
        private const val KEY_HALF = 128
        private const val KEY_MASK = 255

        private val DX = intArrayOf(1, -1, 0, 0, 1, 1, -1, -1)
        private val DZ = intArrayOf(0, 0, 1, -1, 1, -1, 1, -1)

        /** Work for one expansion: the blocks the hitbox probes span, in units of [BASE_PROBE_BLOCKS], rounded up. */
        internal fun probeCost(halfWidth: Double, height: Double): Int {
            // The hitbox spans floor(2·halfWidth)+2 columns per side and ceil(height)+2 layers. A
            // 0.3 by 0.6 pet gives 2·2·3 = 12 blocks, which costs 1; a 0.5 by 1.8 pet gives 3·3·4
            // = 36 blocks, which costs 3.
            val span = floor(2.0 * halfWidth).toInt() + 2
            val layers = ceil(height).toInt() + 2
            // Integer division after adding 11 rounds up, and the result is never below 1.
            return max(1, (span * span * layers + BASE_PROBE_BLOCKS - 1) / BASE_PROBE_BLOCKS)
        }
    }
}
