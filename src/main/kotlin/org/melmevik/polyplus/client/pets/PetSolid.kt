package org.melmevik.polyplus.client.pets

/**
 * What the pets collide with.
 */
interface PetSolid {
    /** True when a box `2 * halfWidth` square and `height` tall at ([x], [y], [z]) overlaps something
     *  solid. */
    fun overlaps(x: Double, y: Double, z: Double, halfWidth: Double, height: Double): Boolean
}
