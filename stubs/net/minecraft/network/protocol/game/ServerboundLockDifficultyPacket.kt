// Stand-in for Minecraft's lock-difficulty packet (host record, not rebuilt): whether the player locks the world's difficulty.
package net.minecraft.network.protocol.game

import net.minecraft.network.protocol.Packet

data class ServerboundLockDifficultyPacket(val locked: Boolean) : Packet<Any>
