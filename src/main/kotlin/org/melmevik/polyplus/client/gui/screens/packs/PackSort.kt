package org.melmevik.polyplus.client.gui.screens.packs

/**
 * The per-side ordering the search-and-sort controls pick from. [Default] keeps the side's natural
 * list order, the others sort this side alone by name or by when each pack was last modified.
 */
enum class PackSort(val label: String) {
    Default("Default order"),
    NameAsc("Name, A to Z"),
    NameDesc("Name, Z to A"),
    /**
     * Sorts by modification time; the label names the key, not the direction.
     */
    Newest("Date modified"),
}
