// Stand-in for Minecraft's chat packet (host record, not rebuilt): a chat message or command the
// player sends to the server, under 1.8.9's hashed names too (C_16198061; m_62454108 is its text).
package net.minecraft.network.protocol.game

import net.minecraft.network.protocol.Packet

class ServerboundChatPacket(private val message: String) : Packet<Any> {
    fun message(): String = message

    fun m_62454108(): String = message()
}
