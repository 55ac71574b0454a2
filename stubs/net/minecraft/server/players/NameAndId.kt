// Stand-in for Minecraft's player name-and-id pair (host class, not rebuilt): who a player is, as the
// server's owner and operator checks name them.
package net.minecraft.server.players

import java.util.UUID

data class NameAndId(val id: UUID, val name: String) {
    fun id(): UUID = id

    fun name(): String = name
}
