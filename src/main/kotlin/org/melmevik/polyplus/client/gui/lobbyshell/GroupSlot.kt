package org.melmevik.polyplus.client.gui.lobbyshell

/** A caption above a run of servers, with the number of servers in it. */
class GroupSlot(val label: String, val count: Int) : ServerSlot {
    /**
     * Two groups with the same label get the same key.
     */
    override val key: String get() = "group:$label"
}
