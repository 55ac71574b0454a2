package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.RecentServer

/** A pinned realm, fitted to [PinChip]. Carries the pin so identity stays one call away. */
internal class RealmPinChip(val pin: RecentServer, val realm: RealmEntry?) : PinChip {
    /**
     * Trimmed and lowercased so one pin keeps one key, whatever case or padding the stored ip has.
     */
    override val key: String get() = pin.ip.trim().lowercase()
}
