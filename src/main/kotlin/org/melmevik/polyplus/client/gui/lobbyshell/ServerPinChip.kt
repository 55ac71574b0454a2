package org.melmevik.polyplus.client.gui.lobbyshell

/**
 * Pin chip for a server entry, keyed by the entry's pin key.
 */
internal class ServerPinChip(val entry: ServerEntry) : PinChip {
    /**
     * Recomputed on every read, not cached.
     */
    override val key: String get() = pinKey(entry)
}
