// Stand-in for Minecraft's player-list removal packet (host record, not rebuilt): the players who left the list.
package net.minecraft.network.protocol.game

import java.util.UUID
import net.minecraft.network.protocol.Packet

class ClientboundPlayerInfoRemovePacket(private val profileIds: List<UUID>) : Packet<Any> {
    fun profileIds(): List<UUID> = profileIds

    /** Intermediary name of [profileIds]. */
    fun comp_1105(): List<UUID> = profileIds()
}
