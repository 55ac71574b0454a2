package org.melmevik.polyplus.client.pets

/** Ground height of a square where pets may be standing. */
fun interface PetGround {
    /**
     * Ground surface under a square of [halfWidth] around (x, z); [height], [top] and [bottom] bound the search.
     */
    fun surface(x: Double, z: Double, halfWidth: Double, height: Double, top: Double, bottom: Double): Double
}
