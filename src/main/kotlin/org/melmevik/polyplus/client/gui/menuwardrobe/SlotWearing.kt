package org.melmevik.polyplus.client.gui.menuwardrobe

/**
 * Either field may be null independently of the other.
 */
class SlotWearing(
    /** What the player is wearing, or null. */
    val name: String?,
    /** Unequip handler, or null. */
    val onUnequip: (() -> Unit)?,
)
