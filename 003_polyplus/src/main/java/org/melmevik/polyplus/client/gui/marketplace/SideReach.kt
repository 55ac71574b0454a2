package org.melmevik.polyplus.client.gui.marketplace

/** Reach on the left and right sides; [span] is their sum. */
class SideReach(val left: Float, val right: Float) {
    /**
     * Recomputed on each read; left 3 and right 5 give 8.
     */
    val span: Float get() = left + right
}
