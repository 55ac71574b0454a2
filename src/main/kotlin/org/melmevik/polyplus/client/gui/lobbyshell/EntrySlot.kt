package org.melmevik.polyplus.client.gui.lobbyshell

/** A slot holding a single server entry. */
class EntrySlot(val entry: ServerEntry, val nested: Boolean = false) : ServerSlot {
    /**
     * Read from the entry on every access, so it follows the entry's current key.
     */
    override val key: String get() = entry.key
}
