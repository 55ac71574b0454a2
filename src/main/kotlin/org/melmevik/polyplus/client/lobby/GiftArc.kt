/*
 * Places up to six gifts around a centre. plan calls seat slot by slot and adds each result to a
 * shared taken list, so each later slot walks outward along its fan angle until it clears the
 * earlier gifts. Each slot's Random is seeded from seed and slot, so the same inputs always give
 * the same plan.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

/**
 * Plans where gifts are placed: each slot walks outward along its fan angle until it
 * no longer overlaps the gifts already placed.
 */
object GiftArc {
    /** The most slots a plan holds. */
    const val SLOTS = 6

    /** Fan angles in degrees per slot, used when a tree is present or not. */
    private val TREE_ANGLES = doubleArrayOf(0.0, -46.0, 46.0, -84.0, 84.0, -66.0)
    /**
     * Without a tree the fan reaches straight behind at 180 degrees; with a tree it stays within
     * 84 degrees of either side.
     */
    private val PILE_ANGLES = doubleArrayOf(0.0, -62.0, 62.0, -125.0, 125.0, 180.0)

    /** Clearance added past the tree before the walk starts. */
    private const val CLEAR = 0.04
    /** Distance advanced per walk step. */
    private const val STEP = 0.04
    /** How far past the start the walk may go when no cap is given. */
    private const val SPREAD = 2.4
    /** Extra gap required between two gifts. */
    private const val GAP = 0.05

    /** Random jitter ranges, in degrees, for the fan angle and the gift's yaw. */
    private const val ANGLE_JITTER = 6.0
    private const val YAW_JITTER = 12.0

    /**
     * A full plan for [slots] gifts (clamped to 1..[SLOTS]). Each placed gift is recorded
     * so that later slots keep clear of it.
     */
    fun plan(tree: Double?, radius: Double, seed: Long, slots: Int = SLOTS): List<GiftOffset> {
        val taken = ArrayList<GiftDisc>(slots)
        // The slot count is clamped, so 0 still yields one gift and 9 yields six.
        return (0 until slots.coerceIn(1, SLOTS)).map { slot ->
            val offset = seat(slot, radius, taken, tree, seed, null)
            taken += GiftDisc(offset.toward, offset.lateral, radius)
            offset
        }
    }

    /**
     * One gift's placement, walked outward along its jittered fan angle until it clears
     * everything in [taken] or reaches the limit. The limit is [cap]'s reach (at least the
     * start) or, without a cap, [SPREAD] past the start.
     */
    fun seat(
        slot: Int,
        radius: Double,
        taken: List<GiftDisc>,
        tree: Double?,
        seed: Long,
        cap: GiftOffset?,
    ): GiftOffset {
        // A per-slot stream derived from the shared seed.
        val rng = Random(seed * 31 + slot)
        val angles = if (tree != null) TREE_ANGLES else PILE_ANGLES
        // Slots past the end of the table reuse its last angle. The jitter is drawn before the
        // yaw, so swapping these draws would change every plan for a seed.
        val degrees = angles[slot.coerceIn(0, angles.lastIndex)] + rng.nextDouble(-ANGLE_JITTER, ANGLE_JITTER)
        val angle = Math.toRadians(degrees)
        val yaw = rng.nextDouble(-YAW_JITTER, YAW_JITTER)

        // With a tree, the walk starts just outside it.
        val start = if (tree != null) tree + radius + CLEAR else 0.0
        // If the cap's reach is shorter than the start, reach stays at the start and the walk
        // takes no step.
        val reach = if (cap != null) {
            cap.reach.coerceAtLeast(start)
        } else {
            start + SPREAD
        }

        var r = start
        // The walk advances in steps of 0.04, so with no tree and no cap it takes at most 60 steps
        // to reach 2.4. If the gift is still blocked at the limit, it is placed there anyway.
        while (r < reach && blocked(cos(angle) * r, sin(angle) * r, radius, taken)) r += STEP

        // Clamps any overshoot of reach left by the last step.
        val at = minOf(r, reach)
        return GiftOffset(cos(angle) * at, sin(angle) * at, yaw, slot)
    }

    /**
     * Two centres collide when they are closer than both radii plus 0.05, so two radius-0.2 gifts
     * must sit at least 0.45 apart.
     */
    private fun blocked(toward: Double, lateral: Double, radius: Double, taken: List<GiftDisc>) =
        taken.any { hypot(it.toward - toward, it.lateral - lateral) < it.radius + radius + GAP }
}
