/*
 * Tracks the bounds of the points given to include, and merges other boxes by their corners. Every
 * test returns false while the box is empty. touches maps 0..1 screen-style input, so (0.5, 0)
 * checks (0, 1).
 */
package org.melmevik.polyplus.client.lobby

/** An axis-aligned bounding box that starts empty and grows to include points. */
class GiftBox {
    private var left = Double.POSITIVE_INFINITY
    private var right = Double.NEGATIVE_INFINITY
    private var bottom = Double.POSITIVE_INFINITY
    var top = Double.NEGATIVE_INFINITY
        private set

    /**
     * The infinite starting bounds make a new or cleared box empty. A single point gives a
     * zero-size box that is not empty.
     */
    val empty get() = left > right || bottom > top

    fun clear() {
        left = Double.POSITIVE_INFINITY; right = Double.NEGATIVE_INFINITY
        bottom = Double.POSITIVE_INFINITY; top = Double.NEGATIVE_INFINITY
    }

    fun include(x: Double, y: Double) {
        if (x < left) left = x
        if (x > right) right = x
        if (y < bottom) bottom = y
        if (y > top) top = y
    }

    fun include(other: GiftBox) {
        if (other.empty) return
        include(other.left, other.bottom)
        include(other.right, other.top)
    }

    fun contains(x: Double, y: Double) = !empty && x >= left && x <= right && y >= bottom && y <= top

    fun within(limit: Double) = !empty && left >= -limit && right <= limit && bottom >= -limit && top <= limit

    /**
     * The comparisons are strict, so boxes that only share an edge do not overlap.
     */
    fun overlaps(other: GiftBox) = !empty && !other.empty &&
        left < other.right && other.left < right && bottom < other.top && other.bottom < top

    /** [contains] for 0..1 coordinates with y pointing down, mapped into -1..1 with y up. */
    fun touches(x: Double, y: Double) = contains(x * 2.0 - 1.0, 1.0 - y * 2.0)
}
