/*
 * Names the fields a key binding search term can match against, each with a label and a
 * placeholder for the search box.
 */
package org.melmevik.polyplus.client.gui.screens.settings

/**
 * What the search term matches.
 */
enum class KeyBindSearch(val label: String, val placeholder: String) {
    Name("Name", "Search by name"),
    Key("Key", "Search by key"),
    Category("Category", "Search by category"),
    Any("Everything", "Search names, keys and categories")
}
