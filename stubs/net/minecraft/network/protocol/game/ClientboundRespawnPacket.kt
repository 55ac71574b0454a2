// Stand-in for Minecraft's respawn packet (host record, not rebuilt; 1.8.9's C_04694721): the server
// put the player back into a world. It carries nothing the program reads.
package net.minecraft.network.protocol.game

import net.minecraft.network.protocol.Packet

class ClientboundRespawnPacket : Packet<Any>
