/*
 * Shared Log4j logger for lobby code, named PolyPlus/Lobby.
 */
package org.melmevik.polyplus.client.lobby

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

val LOBBY_LOGGER: Logger = LogManager.getLogger("PolyPlus/Lobby")
