package org.melmevik.polyplus.client.gui.screens.settings

/** How seriously to flag a key to somebody looking at the map. */
enum class KeyState {
    /** No binding uses this key. */
    Free,

    /** At least one binding uses this key, none of them in conflict. */
    Bound,

    /** At least one binding on this key has conflicts. */
    Conflict
}
