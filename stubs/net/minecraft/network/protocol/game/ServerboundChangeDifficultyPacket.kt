// Stand-in for Minecraft's change-difficulty packet (host record, not rebuilt): the difficulty the player asks the server for.
package net.minecraft.network.protocol.game

import net.minecraft.network.protocol.Packet
import net.minecraft.world.Difficulty

data class ServerboundChangeDifficultyPacket(val difficulty: Difficulty) : Packet<Any>
