package org.melmevik.polyplus.client.gui.lobbyshell

/** One saved world shaped for the lobby, with its raw icon bytes and its summary turned to text. */
data class LobbyWorld(
    val id: String,
    val name: String,
    val detail: String,
    val icon: ByteArray?,
    val playable: Boolean,
)
