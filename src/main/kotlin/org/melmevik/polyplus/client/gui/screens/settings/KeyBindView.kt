package org.melmevik.polyplus.client.gui.screens.settings

/** Which part of the list is being shown. */
enum class KeyBindView {
    /**
     * All applies no view filter; the other two narrow the list.
     */
    All,
    Conflicts,
    Unbound
}
