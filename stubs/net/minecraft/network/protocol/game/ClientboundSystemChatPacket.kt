// Stand-in for Minecraft's system chat packet (host record, not rebuilt): a chat line the server sends
// the client, shown in the chat (or over the hotbar when [overlay]).
package net.minecraft.network.protocol.game

import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.Packet

class ClientboundSystemChatPacket(private val content: Component, private val overlay: Boolean) : Packet<Any> {
    fun content(): Component = content

    fun overlay(): Boolean = overlay
}
