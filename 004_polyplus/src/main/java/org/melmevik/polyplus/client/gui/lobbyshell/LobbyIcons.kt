package org.melmevik.polyplus.client.gui.lobbyshell

/**
 * OneConfig icon names used across the lobby chrome, kept in one place so the
 * chrome reads uniformly.
 */
object LobbyIcons {
    /**
     * These must match OneConfig icon names exactly; a wrong string compiles fine.
     */
    const val BACK = "left-arrow"
    const val SEARCH = "search"
    const val PLUS = "plus"
    const val CLOSE = "close"
    const val TRASH = "trash"
    const val REFRESH = "refresh"
    const val TICK = "tick"
    const val COPY = "copy"
    const val MORE = "dots-vertical"
    const val FILTER = "align"
}
