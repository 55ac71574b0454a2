package org.melmevik.polyplus.client.gui.wardrobe

/** Position to restore in the wardrobe window. */
internal data class WardrobeReturnPoint(
    val section: WardrobeSection,
    val showHistory: Boolean,
    val scrollIndex: Int,
    val scrollOffset: Int,
)
