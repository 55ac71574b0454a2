package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.oneconfig.api.ui.v1.components.GridReorderState

/**
 * Server entries together with the grid's reorder state.
 */
class ServerReorder(
    val entries: List<ServerEntry>,
    val state: GridReorderState,
) {
    /** The entry under the drag overlay, looked up in [entries]. */
    val overlayEntry: ServerEntry? get() {
        // Null when no overlay key is set.
        val key = state.overlayKey ?: return null
        // Null if no entry has that key any more; the first match wins.
        return entries.firstOrNull { it.key == key }
    }
}
