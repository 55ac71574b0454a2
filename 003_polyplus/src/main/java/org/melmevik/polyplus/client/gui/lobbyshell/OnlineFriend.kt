package org.melmevik.polyplus.client.gui.lobbyshell

import java.util.UUID

/**
 * A friend shown online, with name, seed UUID, skin flag and detail.
 */
internal class OnlineFriend(val name: String, val seed: UUID, val realSkin: Boolean, val detail: String)
