/*
 * Measures how far a set of worn cosmetics sticks out to each side of the body at a given yaw.
 * Each cosmetic's animation is sampled FLAP_SAMPLES times. At each sample, every rest position is
 * projected onto the sideways screen axis, and the largest extent on each side is kept, never
 * below BODY_REACH. The sample with the median span is returned, so a single extreme frame of a
 * flapping animation does not decide the framing.
 */
package org.melmevik.polyplus.client.gui.marketplace

import org.melmevik.polyplus.client.cosmetics.runtime.AttachedCosmetic
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** Number of points in the animation at which the rest positions are sampled. */
private const val FLAP_SAMPLES = 24

/** Smallest reach counted on each side, kept clear for the body itself. */
private const val BODY_REACH = 0.5f

/**
 * Visits the x and z of every rest position of [cosmetic] at sample [step] of its animation.
 * Positions are packed as x, y, z triples.
 */
private fun visitPose(cosmetic: AttachedCosmetic, step: Int, visit: (Float, Float) -> Unit) {
    // Because step runs from 0 to 23, the samples are spread over the animation and never reach
    // its end.
    val positions = cosmetic.scene.restPositions(cosmetic.scene.animationSeconds * step / FLAP_SAMPLES)
    // Reads x at the index and z two entries later, skipping y, because only horizontal reach
    // matters.
    for (index in 0..positions.size - 1 step 3) visit(positions[index], positions[index + 2])
}

/**
 * How far [worn] reaches to each side when drawn facing [yawDeg]. Auras are left out; the reach is
 * measured at each animation sample and the median by span is returned.
 */
fun typicalReach(worn: List<AttachedCosmetic>, yawDeg: Float): SideReach {
    // cos and sin take radians, so the yaw is converted from degrees first.
    val yaw = Math.toRadians(yawDeg.toDouble()).toFloat()
    val across = cos(yaw)
    val depth = sin(yaw)
    val shown = worn.filter { it.slot != BodySlot.Aura }
    val poses = (0 until FLAP_SAMPLES).map { step ->
        var left = BODY_REACH
        var right = BODY_REACH
        for (cosmetic in shown) visitPose(cosmetic, step) { x, z ->
            val side = x * across + z * depth
            left = max(left, side)
            right = max(right, -side)
        }
        SideReach(left, right)
    }
    // With 24 samples, index 12 is the upper of the two middle poses after sorting by span.
    return poses.sortedBy { it.span }[FLAP_SAMPLES / 2]
}
