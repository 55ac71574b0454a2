package org.melmevik.polyplus.client.gui.lobbysocial

/** Where a scrolling list sits. */
internal enum class ScrollReach {
    Away,
    Short,
    End,
}
