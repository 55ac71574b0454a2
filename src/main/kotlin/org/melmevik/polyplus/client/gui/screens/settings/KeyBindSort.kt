package org.melmevik.polyplus.client.gui.screens.settings

/** How the list is ordered once filters have been applied. */
enum class KeyBindSort(val label: String) {
    /**
     * Each label is the user-facing text describing the resulting order.
     */
    Default("Default order"),
    NameAZ("Name A to Z"),
    NameZA("Name Z to A"),
    KeyAZ("Key A to Z"),
    KeyZA("Key Z to A")
}
