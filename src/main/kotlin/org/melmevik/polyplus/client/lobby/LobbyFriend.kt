package org.melmevik.polyplus.client.lobby

import java.util.UUID

/** One figure of the [LobbyCast]: a player's id and name, and where they are when the party shares it. */
data class LobbyFriend(val uuid: UUID, val name: String, val whereabouts: String? = null)
