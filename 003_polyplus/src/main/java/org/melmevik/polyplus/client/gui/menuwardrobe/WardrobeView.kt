/*
 * Lists the wardrobe views, each pairing a short label and a longer title with a panel width; only
 * Wheel uses WheelWidth.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.ui.unit.Dp

enum class WardrobeView(val label: String, val title: String, val width: Dp) {
    Outfits("Outfits", "Your outfits", LibraryWidth),
    Skins("Skins", "Your skins", LibraryWidth),
    Wheel("Emote wheel", "Emote wheel", WheelWidth),
    History("History", "Purchase history", LibraryWidth),
}
