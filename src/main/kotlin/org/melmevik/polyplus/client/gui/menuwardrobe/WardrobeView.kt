/*
 * Wardrobe views, each with a short label, a longer title and an icon name.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

enum class WardrobeView(
    val label: String,
    val title: String,
    val icon: String,
) {
    Outfits("Outfits", "Your outfits", "user-01"),
    Skins("Skins", "Your skins", "image-01"),
    Wheel("Emote wheel", "Emote wheel", "play-circle"),
    History("History", "Purchase history", "clock"),
}
