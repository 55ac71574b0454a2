package org.melmevik.polyplus.client.lobby

/** Who the lobby scene draws besides the player: the party's figures and the online friends outside the party. */
data class LobbyCast(val party: List<LobbyFriend>, val background: List<LobbyFriend>)
