package org.melmevik.polyplus.client.gui.menuwardrobe

import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection

/**
 * Callbacks the drawer uses to select a cosmetic, select a slot, and report status messages.
 */
class DrawerActions(
    val onSelect: (WardrobeSelection?) -> Unit,
    val onSelectSlot: (Int?) -> Unit,
    val onStatus: (String) -> Unit,
)
