/*
 * Builds a flare's light schedule and shape. levels makes the per-tick light list, charge turns
 * held ticks into a radius, dim lowers a level by one rung, and cells picks open cells around the
 * centre. CANDIDATES is built and sorted once and is only read after that, so its order decides
 * which cells win. charge gives 0 before tick 10, 2 at tick 10, 3 at tick 22, and stays at 6 from
 * tick 58.
 */
package org.melmevik.polyplus.client.lobby

/**
 * Timing and shape of a flare burst: a per-tick list of light levels, the charge radius
 * shown while holding, and which cells around the burst's centre get lit.
 */
object FlarePlan {

    /** The peak level held in full motion. */
    const val PEAK = 15

    /** Moderate held peak used by reduce-motion mode. */
    const val REDUCED_PEAK = 12

    /** The largest charge radius [charge] reports. */
    const val CHARGE_PEAK = 6

    /** The most cells [cells] returns. */
    const val CELLS = 3

    /** The farthest offset (inclusive) around the centre a candidate cell may sit. */
    const val RADIUS = 2

    /** Ticks the peak holds in full motion before fading. */
    private const val HOLD_TICKS = 5

    /** Ticks the peak holds in reduce-motion mode before fading. */
    private const val REDUCED_HOLD_TICKS = 6

    /** The lowest level the reduce-motion ramp starts from. */
    private const val REDUCED_FLOOR = 3

    /** Level increase between rungs of the reduce-motion ramp. */
    private const val REDUCED_STEP = 3

    /** Ticks each rung of the reduce-motion ramp is held. */
    private const val REDUCED_STEP_TICKS = 3

    /** Fade rungs after the hold, as level to ticks held; only rungs below the peak are used. */
    private val FADE = listOf(13 to 3, 11 to 3, 9 to 4, 7 to 4, 5 to 5, 3 to 6, 1 to 6)

    /** Held ticks before any charge is shown. */
    private const val CHARGE_START = 10

    /** The charge radius shown once charging starts. */
    private const val CHARGE_BASE = 2

    /** Held ticks per extra step of charge radius. */
    private const val CHARGE_STEP_TICKS = 12

    /** Level drop per [dim] step. */
    private const val DIM_STEP = 2

    /** The minimum city-block distance [cells] tries to keep between chosen cells. */
    private const val SPREAD = 2

    /**
     * The candidate cells inside the `x²+y²+z² ≤ RADIUS²` ball, ordered by distance from
     * the cell just above the centre, then higher first, then by dx and dz.
     */
    private val CANDIDATES: List<FlareCell> = buildList {
        // Keeps the 33 points of the 5×5×5 cube that lie inside the radius-2 ball: (1,1,1) scores
        // 3 and stays, while (2,1,0) scores 5 and is dropped. After sorting, (0,1,0) comes first,
        // followed by (0,2,0), because higher cells win ties at distance 1.
        for (dx in -RADIUS..RADIUS) for (dy in -RADIUS..RADIUS) for (dz in -RADIUS..RADIUS) {
            if (dx * dx + dy * dy + dz * dz <= RADIUS * RADIUS) add(FlareCell(dx, dy, dz))
        }
    }.sortedWith(
        compareBy(
            { it.dx * it.dx + (it.dy - 1) * (it.dy - 1) + it.dz * it.dz },
            { -it.dy },
            { it.dx },
            { it.dz },
        ),
    )

    /**
     * The per-tick levels. Full motion holds the peak, then fades. Reduce motion first
     * ramps up in steps of 3 from above [from] to its lower peak, holds it, then fades.
     */
    fun levels(reduced: Boolean, from: Int = 0): IntArray {
        val list = mutableListOf<Int>()
        val hold = if (reduced) REDUCED_PEAK else PEAK
        // The ramp starts 3 above from, never below 3, and stops before 12. from=0 gives 3,6,9,
        // from=7 gives only 10, and from of 9 or more gives no ramp at all.
        if (reduced) for (level in maxOf(from + REDUCED_STEP, REDUCED_FLOOR) until REDUCED_PEAK step REDUCED_STEP) {
            repeat(REDUCED_STEP_TICKS) { list += level }
        }
        repeat(if (reduced) REDUCED_HOLD_TICKS else HOLD_TICKS) { list += hold }
        // Only rungs strictly below the held level are used, so full motion fades from 13 while
        // reduced motion skips 13 and starts at 11.
        for ((level, ticks) in FADE) {
            if (level < hold) repeat(ticks) { list += level }
        }
        // Full motion yields 36 ticks and reduced motion from 0 yields 43.
        return list.toIntArray()
    }

    /** The shown charge radius after `tick` held ticks, rising to [CHARGE_PEAK]. */
    fun charge(tick: Int): Int =
        if (tick < CHARGE_START) 0
        else minOf(CHARGE_PEAK, CHARGE_BASE + (tick - CHARGE_START) / CHARGE_STEP_TICKS)

    /** The next rung of the fade. */
    fun dim(level: Int): Int = maxOf(0, level - DIM_STEP)

    /**
     * Up to [CELLS] candidate cells for which [air] holds, preferring cells at least
     * [SPREAD] apart and filling with any remaining open cells.
     */
    fun cells(air: (dx: Int, dy: Int, dz: Int) -> Boolean): List<FlareCell> {
        // Filtering keeps the CANDIDATES order, so cells nearest the one above the centre, and
        // higher cells, are tried first.
        val open = CANDIDATES.filter { air(it.dx, it.dy, it.dz) }
        val chosen = ArrayList<FlareCell>(CELLS)
        // First pass: only cells spread apart from every cell already chosen.
        for (cell in open) {
            if (chosen.size == CELLS) break
            // all is true on an empty list, so the first open cell is always taken. With every
            // cell open this picks (0,1,0), then (-1,2,0) and (0,2,-1), each 2 steps from the
            // others.
            if (chosen.all { apart(it, cell) >= SPREAD }) chosen += cell
        }
        // Second pass: fill the remaining slots with any open cell.
        for (cell in open) {
            if (chosen.size == CELLS) break
            // Data-class equality skips cells already chosen. If fewer than 3 cells are open the
            // list is shorter, and it is empty when none are open.
            if (cell !in chosen) chosen += cell
        }
        return chosen
    }

    /** City-block distance: the fewest lattice steps between two cells. */
    private fun apart(a: FlareCell, b: FlareCell): Int =
        kotlin.math.abs(a.dx - b.dx) + kotlin.math.abs(a.dy - b.dy) + kotlin.math.abs(a.dz - b.dz)
}
