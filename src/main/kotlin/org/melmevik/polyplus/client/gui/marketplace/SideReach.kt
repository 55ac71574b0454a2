/*
 * Holds a model's left and right reach, and derives the total width and a symmetric copy.
 */
package org.melmevik.polyplus.client.gui.marketplace

import kotlin.math.max

/** How far a model reaches from the body to the left and to the right. */
class SideReach(val left: Float, val right: Float) {
    val span get() = left + right

    /** The same reach on both sides, using the larger of the two. */
    fun centered(): SideReach {
        // For example, left 0.5 and right 1.2 give 1.2 on both sides, for a span of 2.4.
        val widest = max(left, right)
        return SideReach(widest, widest)
    }
}
