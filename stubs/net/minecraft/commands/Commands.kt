// Stand-in for Minecraft's command dispatcher of a server (host class, not rebuilt). The stand-in host's
// integrated server has no connected players to send a command tree to.
package net.minecraft.commands

import net.minecraft.server.level.ServerPlayer

class Commands {
    /** Sends [player] the commands it may use. */
    fun sendCommands(player: ServerPlayer) {}
}
