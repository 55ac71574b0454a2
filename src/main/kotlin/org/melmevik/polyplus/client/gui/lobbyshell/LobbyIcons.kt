/*
 * Holds the lobby shell's icon keys as string constants, one per icon.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

internal object LobbyIcons {
    const val BACK = "left-arrow"
    const val SEARCH = "search"
    const val PLUS = "plus"
    const val CLOSE = "close"
    const val TRASH = "trash"
    const val REFRESH = "refresh"
    const val TICK = "tick"
    const val COPY = "copy"
    const val UP = "up"
    /**
     * Key strings need not match the constant names, as with MORE and FILTER.
     */
    const val MORE = "dots-vertical"
    const val FILTER = "align"
}
