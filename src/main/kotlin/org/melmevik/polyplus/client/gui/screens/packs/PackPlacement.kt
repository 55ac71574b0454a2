package org.melmevik.polyplus.client.gui.screens.packs

/** Where a pack is placed in an order of packs. */
class PackPlacement(
    /** The pack ids, in order. */
    val ids: List<String>,
    /** The pack the placed one comes after, or null when there is none. */
    val anchor: String?,
    /** Whether the pack already had this position. */
    val positioned: Boolean,
)
