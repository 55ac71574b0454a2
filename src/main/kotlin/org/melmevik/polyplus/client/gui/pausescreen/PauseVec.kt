/*
 * Immutable vector math where every operation returns a new PauseVec and leaves its operands
 * unchanged.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import kotlin.math.sqrt

/**
 * A double-precision 3D vector for the pause widgets.
 */
class PauseVec(
    @JvmField val x: Double,
    @JvmField val y: Double,
    @JvmField val z: Double
) {
    fun add(other: PauseVec) = PauseVec(x + other.x, y + other.y, z + other.z)
    fun sub(other: PauseVec) = PauseVec(x - other.x, y - other.y, z - other.z)
    fun scale(by: Double) = PauseVec(x * by, y * by, z * by)
    infix fun dot(other: PauseVec) = x * other.x + y * other.y + z * other.z
    fun length(): Double = sqrt(this dot this)
    /**
     * Moves fraction t from this toward to: t=0 gives this, t=1 gives to, and t=0.5 gives the
     * midpoint; t is not clamped.
     */
    fun lerp(to: PauseVec, t: Double) = add(to.sub(this).scale(t))
}
