package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.lobby.LobbyMusic

/** Labels a [LobbyMusic] track in the picker by its string form. */
private val musicLabel: (LobbyMusic) -> String = LobbyMusic::toString
