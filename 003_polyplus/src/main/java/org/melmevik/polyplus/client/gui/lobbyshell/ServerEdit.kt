package org.melmevik.polyplus.client.gui.lobbyshell

import net.minecraft.class_642

/**
 * The server an edit menu is open for, with its saved-list index (-1 when
 * unsaved) and the address the server had when the menu opened.
 */
internal class ServerEdit(val server: class_642?, val index: Int = -1) {
    /**
     * Read once at construction, so later address changes don't alter it.
     */
    val address: String? = server?.field_3761
}
