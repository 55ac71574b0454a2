/*
 * Picks the side a door hinges on from its pivot and turns a swing in degrees into a rotation for
 * that side. Left and right sides rotate about y, while top and bottom pitch about x. The per-side
 * sign flips the direction, so opposite sides turn opposite ways for the same swing.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.abs
import org.joml.Quaternionf
import org.joml.Vector3f

/** The four sides a door can hinge on. */
enum class AdventHinge(val pitch: Boolean, private val sign: Float) {

    /** Hinged at the left edge. */
    LEFT(pitch = false, sign = 1f),

    /** Hinged at the right edge. */
    RIGHT(pitch = false, sign = -1f),

    /** Hinged at the bottom edge. */
    BOTTOM(pitch = true, sign = -1f),

    /** Hinged at the top edge. */
    TOP(pitch = true, sign = 1f);

    /** A swing in degrees as one rotation about this side's axis, written into [dest]. */
    fun turn(swing: Double, dest: Quaternionf = Quaternionf()): Quaternionf {
        // The sign is folded into the angle, so LEFT at 90 gives rotationY(+π/2) and RIGHT at 90
        // gives rotationY(-π/2).
        val angle = radians(swing)
        return if (pitch) dest.rotationX(angle) else dest.rotationY(angle)
    }

    /** This side's signed turn in degrees for a [swing]; pitching sides turn the other way. */
    fun degrees(swing: Double): Float = (if (pitch) -swing else swing).toFloat() * sign

    private fun radians(swing: Double): Float = Math.toRadians(swing).toFloat() * sign

    /**
     * minBy keeps the first of equal distances, so the order LEFT, RIGHT, BOTTOM, TOP breaks ties.
     * A pivot exactly at (minX, minY) is 0 from both LEFT and BOTTOM, and resolves to LEFT.
     */
    companion object {
        /** The edge of the door's bounds the pivot lies nearest. */
        fun of(pivot: Vector3f, minX: Float, maxX: Float, minY: Float, maxY: Float) = listOf(
            LEFT to abs(pivot.x - minX),
            RIGHT to abs(pivot.x - maxX),
            BOTTOM to abs(pivot.y - minY),
            TOP to abs(pivot.y - maxY),
        ).minBy { (_, distance) -> distance }.first
    }
}
