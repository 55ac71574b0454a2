// Stand-in for Minecraft's add-entity packet (host record, not rebuilt): an entity, such as another
// player, appeared in the world, by its id (1.8.9's C_18608044, whose m_29878225 is the id).
package net.minecraft.network.protocol.game

import net.minecraft.network.protocol.Packet

class ClientboundAddEntityPacket(private val id: Int) : Packet<Any> {
    fun getId(): Int = id

    fun m_29878225(): Int = getId()
}
