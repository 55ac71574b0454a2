/*
 * Tracks one open or closed flag; open and close report only real transitions, so repeating either
 * returns false.
 */
package org.melmevik.polyplus.client.lobby

class GiftLatch {
    /**
     * Only the latch's own methods can change this.
     */
    var isOpen: Boolean = false
        private set

    /** True only when the latch actually opens. */
    fun open(): Boolean {
        if (isOpen) return false
        isOpen = true
        return true
    }

    /** True only when the latch actually closes. */
    fun close(): Boolean {
        if (!isOpen) return false
        isOpen = false
        return true
    }

    /** Closes the latch without reporting a change. */
    fun reset() {
        isOpen = false
    }
}
