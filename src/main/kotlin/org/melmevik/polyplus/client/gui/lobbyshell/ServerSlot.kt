package org.melmevik.polyplus.client.gui.lobbyshell

/**
 * A slot in the server grid: an entry, folder, group or section.
 */
sealed interface ServerSlot {
    /**
     * Slots are found by this key, e.g. the drag overlay entry.
     */
    val key: String
}
