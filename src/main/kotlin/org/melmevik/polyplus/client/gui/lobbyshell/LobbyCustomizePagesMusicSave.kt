/*
 * Holds PolyPlusLobbyConfig's save function as a value for the music options.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.PolyPlusLobbyConfig

private val musicOptionsSaveAction = PolyPlusLobbyConfig::save
