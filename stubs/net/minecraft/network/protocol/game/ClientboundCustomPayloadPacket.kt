// Stand-in for 1.8.9's custom payload packet (C_96959155; host record, not rebuilt): a plugin
// channel's name and its bytes, as 1.8.9's play listener receives them (m_45175726 is the channel,
// m_98195067 the data). The modern game's payloads come through ClientPacketListener.onCustomPayload.
package net.minecraft.network.protocol.game

import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.protocol.Packet

class ClientboundCustomPayloadPacket(private val channel: String, private val data: FriendlyByteBuf) : Packet<Any> {
    fun m_45175726(): String = channel

    fun m_98195067(): FriendlyByteBuf = data
}
