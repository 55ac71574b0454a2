package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.lobby.LobbySceneEntry

/** A pending deletion: the dialog's title and text plus the scenes to delete. */
internal class SceneDeletion(
    val title: String,
    val text: String,
    val entries: List<LobbySceneEntry>,
)
