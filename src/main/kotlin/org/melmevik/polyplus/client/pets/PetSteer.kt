/*
 * Collects one tick's movement and look commands. reset clears the flags, and go and look each
 * fill in a target.
 */
package org.melmevik.polyplus.client.pets

/**
 * The locomotion one tick was commanded: where to walk and where to look.
 */
class PetSteer {
    var moving = false
    var x = 0.0
    var y = 0.0
    var z = 0.0

    /** The speed to walk at. */
    var speed = 0.0

    /** Distance from the goal at which the pet counts as arrived. */
    var stopRadius = 0.0

    var path = false

    var land = false

    /** A fixed yaw to face; NaN for none. */
    var faceYaw = Float.NaN

    /** The pet looks toward the point ([lookX],[lookY],[lookZ]), set by [look]. */
    var looking = false
    var lookX = 0.0
    var lookY = 0.0
    var lookZ = 0.0

    /** A facing to glance toward (NaN for none). */
    var glanceYaw = Float.NaN

    var climb = false

    var hop = false

    /**
     * Leaves x, y, z and the look point as they were; these only matter while moving or looking is
     * true.
     */
    fun reset() {
        moving = false
        climb = false
        hop = false
        speed = 0.0
        stopRadius = 0.0
        path = false
        land = false
        // NaN never equals itself, so a check for no yaw must use isNaN rather than ==.
        faceYaw = Float.NaN
        looking = false
        glanceYaw = Float.NaN
    }

    /**
     * Touches neither climb, hop, land nor faceYaw, so those stay as reset or a caller left them.
     */
    fun go(x: Double, y: Double, z: Double, speed: Double, stopRadius: Double, path: Boolean) {
        moving = true
        this.x = x
        this.y = y
        this.z = z
        this.speed = speed
        this.stopRadius = stopRadius
        this.path = path
    }

    fun look(x: Double, y: Double, z: Double) {
        looking = true
        lookX = x
        lookY = y
        lookZ = z
    }
}
