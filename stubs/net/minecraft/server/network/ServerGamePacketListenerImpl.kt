// Stand-in for the server's side of a player's connection (host class, not rebuilt): the integrated
// server's, to which the client's end of the local connection (ClientPacketListener) hands its packets
// in memory. A chat message goes back to the players (the one client here) as the chat line
// "<name> message", on the client's thread; the stand-in server runs no commands (a line starting "/").
package net.minecraft.server.network

import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket
import net.minecraft.network.protocol.game.ServerboundChatPacket

class ServerGamePacketListenerImpl(private val client: ClientPacketListener, private val playerName: String) {
    fun handleChat(packet: ServerboundChatPacket) {
        val message = packet.message()
        if (message.startsWith("/")) return
        client.minecraft.execute { client.onPacket(ClientboundSystemChatPacket(Component.literal("<$playerName> $message"), false)) }
    }
}
