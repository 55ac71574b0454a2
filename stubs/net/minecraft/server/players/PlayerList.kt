// Stand-in for Minecraft's list of a server's players (host class, not rebuilt). The stand-in host's
// integrated server takes no connections, so no one joins it and there is no one to send anything to.
package net.minecraft.server.players

import net.minecraft.server.level.ServerPlayer

class PlayerList {
    val players: List<ServerPlayer> = emptyList()

    /** Sends [player] its operator level. */
    fun sendPlayerPermissionLevel(player: ServerPlayer) {}
}
