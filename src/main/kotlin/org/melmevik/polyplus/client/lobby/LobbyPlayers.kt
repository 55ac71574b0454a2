/*
 * Holds a player count fixed at construction; online returns it unchanged.
 */
package org.melmevik.polyplus.client.lobby

class LobbyPlayers(private val count: Int) {
    fun online(): Int = count
}
