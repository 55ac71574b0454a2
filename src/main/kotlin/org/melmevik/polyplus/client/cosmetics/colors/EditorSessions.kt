/*
 * A counter that advances on every open and a flag that close clears decide ownership together, so
 * owns holds only for the newest token, and only until close.
 */
package org.melmevik.polyplus.client.cosmetics.colors

/**
 * Session tokens for the editor: each [open] starts a new session, and only the latest one owns
 * the editor, and only while it is open. Anything holding an older token is stale.
 */
class EditorSessions {
    private var current = 0L
    private var open = false

    fun open(): Long {
        open = true
        return ++current
    }

    fun close() {
        open = false
    }

    fun owns(session: Long): Boolean = open && session == current
}
