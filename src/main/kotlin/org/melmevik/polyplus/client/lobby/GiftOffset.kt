/*
 * Holds toward, lateral and yaw plus a slot defaulting to 0; reach is hypot(toward, lateral), so 3
 * and 4 give 5.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.hypot

class GiftOffset(
    val toward: Double,
    val lateral: Double,
    val yaw: Double,
    val slot: Int = 0,
) {
    /** Horizontal distance of this offset. */
    val reach: Double get() = hypot(toward, lateral)
}
