package org.melmevik.polyplus.client.gui.wardrobe

/** Sort modes for the wardrobe, with their display labels. */
enum class WardrobeSort(val label: String) {
    /**
     * Declaration order sets the ordinal and entries order; labels are only display text.
     */
    Popular("Popular"),
    Newest("Newest"),
    PriceLow("Lowest price"),
    PriceHigh("Highest price"),
    Name("Name"),
}
