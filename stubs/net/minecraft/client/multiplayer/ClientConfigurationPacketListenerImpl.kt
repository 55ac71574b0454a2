// Stand-in for Minecraft's configuration-phase packet listener (host class, not rebuilt): the phase
// after login in which the server sends registries and packs before the world loads.
package net.minecraft.client.multiplayer

import net.minecraft.client.Minecraft
import net.minecraft.network.Connection
import net.minecraft.network.PacketListener

class ClientConfigurationPacketListenerImpl(val minecraft: Minecraft, val connection: Connection) : PacketListener
