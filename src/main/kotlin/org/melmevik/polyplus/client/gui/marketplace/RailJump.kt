package org.melmevik.polyplus.client.gui.marketplace

/** Where a rail entry jumps to: the section, its first item, and that item's scroll offset. */
internal class RailJump(
    val section: Int,
    val firstItem: Int,
    val firstOffset: Int,
)
