/*
 * Exposes timeLabel as a function that turns a LobbyTime into a String.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.lobby.LobbyTime

private val timeLabelAction: (LobbyTime) -> String = ::timeLabel
