package org.melmevik.polyplus.client.gui.lobbyshell

import java.util.UUID

/**
 * A friend shown online, with name, seed UUID, skin flag and detail.
 */
internal class OnlineFriend(val name: String, val seed: UUID, val realSkin: Boolean, val detail: String) {
    /** Every friend shown is online (the panel lists online friends only). */
    val online: Boolean get() = true

    /** Whether the friend is in a world or on a server rather than only online: its detail says where. */
    val inSession: Boolean get() = detail != "Online"
}
