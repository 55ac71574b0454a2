/*
 * Pairs each wardrobe tab with its shown label and icon reference; WardrobeReturnPoint stores one
 * to restore the open tab.
 */
package org.melmevik.polyplus.client.gui.wardrobe

/** The top-level tabs of the wardrobe window. */
enum class WardrobeSection(val label: String, val icon: String) {
    Featured("Featured", "star-filled"),
    Outfits("Outfits", "profiles"),
    Skins("Skins", "paintbrush"),
    Emotes("Emotes", "lightning-01"),
    /**
     * Its icon is a full SVG asset path, not a short icon name.
     */
    Cosmetics(
        "Cosmetics",
        "assets/polyplus/ico/stars.svg",
    ),
}
