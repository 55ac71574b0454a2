/*
 * Two filter choices, All and Recent, each with a display label.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

internal enum class ServerFilter(val label: String) {
    All("All"), Recent("Recent");
}
