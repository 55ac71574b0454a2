// Stand-in for Minecraft's packet listener (host interface, not rebuilt): whoever handles a
// connection's incoming packets in its current phase (login, configuration, play).
package net.minecraft.network

interface PacketListener
