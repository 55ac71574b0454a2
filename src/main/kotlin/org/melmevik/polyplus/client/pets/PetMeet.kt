/*
 * Holds a meeting point (x, y, z) and the horizontal positions of two parties. `set` overwrites
 * all seven fields and returns the same instance, so one object can be refilled.
 */
package org.melmevik.polyplus.client.pets

class PetMeet {

    var x: Double = 0.0

    var y: Double = 0.0

    var z: Double = 0.0

    var firstX: Double = 0.0

    var firstZ: Double = 0.0

    var secondX: Double = 0.0

    var secondZ: Double = 0.0

    fun set(x: Double, y: Double, z: Double, firstX: Double, firstZ: Double, secondX: Double, secondZ: Double): PetMeet {
        this.x = x
        this.y = y
        this.z = z
        this.firstX = firstX
        this.firstZ = firstZ
        this.secondX = secondX
        this.secondZ = secondZ
        return this
    }
}
