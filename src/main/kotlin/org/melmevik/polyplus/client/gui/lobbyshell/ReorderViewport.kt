package org.melmevik.polyplus.client.gui.lobbyshell

/**
 * A scrollable list that pointer reordering reads row slots from and scrolls.
 */
interface ReorderViewport {
    val firstIndex: Int
    val firstOffset: Int

    // Current layout slots.
    fun slots(): List<ReorderSlot>

    val viewportStart: Int
    val viewportEnd: Int

    /**
     * Takes an index and offset in the same form as firstIndex and firstOffset.
     */
    fun keepScroll(index: Int, offset: Int)

    fun scrollBy(delta: Float)
}
