/*
 * Decodes an emote's position and facing from a response and measures the straight-line distance
 * from it to any point.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

/** Spatial anchor for an emote. */
@Serializable
data class EmoteAnchor(
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Float,
) {
    /**
     * Yaw is ignored; for example, anchor (0,0,0) to point (3,4,0) gives sqrt(9+16+0) = 5.
     */
    fun distanceTo(x: Double, y: Double, z: Double): Double =
        kotlin.math.sqrt((x - this.x) * (x - this.x) + (y - this.y) * (y - this.y) + (z - this.z) * (z - this.z))
}
