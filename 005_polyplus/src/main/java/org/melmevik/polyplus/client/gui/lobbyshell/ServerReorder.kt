/*
 * Pairs the server list with the shared grid reorder state, so the overlay key being dragged can
 * be resolved back to its ServerEntry.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.design.ui.components.GridReorderState

/**
 * Reorder state for the server grid, wrapping the shared [GridReorderState].
 */
class ServerReorder(
    val entries: List<ServerEntry>,
    val state: GridReorderState,
) {
    /** The entry whose key matches the current overlay key, if any. */
    val overlayEntry: ServerEntry?
        get() {
            val key = state.overlayKey ?: return null
            // Gives null when no entry has the key. If keys repeat, the first match wins.
            return entries.firstOrNull { it.key == key }
        }
}
