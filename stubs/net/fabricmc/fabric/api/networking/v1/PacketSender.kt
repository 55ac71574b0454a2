// Stand-in for Fabric API's packet sender (loader library, not served by a registry).
package net.fabricmc.fabric.api.networking.v1

import net.minecraft.network.protocol.common.custom.CustomPacketPayload

interface PacketSender {
    fun sendPacket(payload: CustomPacketPayload)
}
