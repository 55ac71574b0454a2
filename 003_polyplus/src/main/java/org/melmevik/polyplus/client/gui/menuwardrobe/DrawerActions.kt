/*
 * Holds the callbacks that report wardrobe selections, slot picks, status text and closing.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection

class DrawerActions(
    val onSelect: (WardrobeSelection) -> Unit,
    val onSelectSlot: (Int) -> Unit,
    val onStatus: (String) -> Unit,
    val onClose: () -> Unit
)
