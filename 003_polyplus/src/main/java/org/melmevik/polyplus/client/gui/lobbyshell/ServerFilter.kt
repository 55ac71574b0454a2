package org.melmevik.polyplus.client.gui.lobbyshell

/**
 * label holds the display text, kept apart from the constant name.
 */
private enum class ServerFilter(val label: String) {
    All("All"), Recent("Recent");
}
