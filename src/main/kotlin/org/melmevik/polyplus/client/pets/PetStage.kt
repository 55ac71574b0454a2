package org.melmevik.polyplus.client.pets

/**
 * Where a staged pet is held instead of following its owner (PetManager.stage sets it, unstage clears
 * [active]): a position and the yaw it faces, in degrees.
 */
internal class PetStage {
    var active = false
    var x = 0.0
    var y = 0.0
    var z = 0.0
    var yaw = 0f
}
