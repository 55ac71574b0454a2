/*
 * Carries a gift box's measured size in scaled units: x and z half-extents, top height, lid and
 * bow points, and an optional skirt reach.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.hypot

/**
 * The wrapped box's measured dimensions. [half] is the widest half-extent; [height] is its top.
 */
class GiftShape(
    val halfX: Double,
    val halfZ: Double,
    val height: Double,
    /** The centre of the lid. */
    val lid: GiftPoint,
    /** The top of the bow. */
    val tip: GiftPoint,
    /**
     * The widest horizontal distance from centre, skirt excluded.
     * Defaults to the half-diagonal.
     */
    val round: Double = hypot(halfX, halfZ),
    /** The skirt's widest half-extent. Zero without a skirt. */
    val skirt: Double = 0.0,
    /** Where that skirt tops out, scale applied. Zero without a skirt. */
    val skirtTop: Double = 0.0,
) {
    /**
     * For halfX 3 and halfZ 4, half is 4, the default round (the half-diagonal) is 5, and spread
     * below is 4.5.
     */
    val half: Double get() = maxOf(halfX, halfZ)

    /** Mean radial reach: a corner pokes out a half-diagonal, a face only a half-side. */
    val spread: Double get() = (half + hypot(halfX, halfZ)) / 2.0
}
