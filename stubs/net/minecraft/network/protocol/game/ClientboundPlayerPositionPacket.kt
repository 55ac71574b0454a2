// Stand-in for Minecraft's player position packet (host record, not rebuilt; 1.8.9's C_24866764):
// the server set where the local player is. It carries nothing the program reads.
package net.minecraft.network.protocol.game

import net.minecraft.network.protocol.Packet

class ClientboundPlayerPositionPacket : Packet<Any>
