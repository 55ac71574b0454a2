package org.melmevik.polyplus.client.lobby

/** A point on a gift model in scaled units, relative to the model's origin on the floor (x right, y up, z towards the front). */
data class GiftPoint(val x: Double, val y: Double, val z: Double)
