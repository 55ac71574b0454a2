package org.melmevik.polyplus.client.gui.lobbyshell

/** A concrete server row. Its key is the server key, not the visible row ordinal. */
class EntrySlot(val entry: ServerEntry, val nested: Boolean = false) : ServerSlot {
    /**
     * Two slots for the same server share this key, nested or not.
     */
    override val key: String get() = entry.key
}
