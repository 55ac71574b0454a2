// Stand-in for Minecraft's packet direction (host enum, not rebuilt).
package net.minecraft.network.protocol

enum class PacketFlow { CLIENTBOUND }
