// Stand-in for Minecraft's client game mode (host class, not rebuilt): makes the local player of a
// joined world.
package net.minecraft.client.multiplayer

import net.minecraft.client.ClientRecipeBook
import net.minecraft.client.Minecraft
import net.minecraft.client.player.ItemActivation
import net.minecraft.client.player.LocalPlayer
import net.minecraft.stats.StatsCounter
import net.minecraft.world.level.GameType

class MultiPlayerGameMode(private val minecraft: Minecraft, private val connection: ClientPacketListener) {
    fun createPlayer(level: ClientLevel, stats: StatsCounter, recipeBook: ClientRecipeBook, activation: ItemActivation): LocalPlayer =
        LocalPlayer(level, minecraft.gameProfile)

    /** The local player's game mode: in a world of this client's own server, its host's mode or the world's; elsewhere survival, as joined. */
    val playerMode: GameType
        get() = minecraft.singleplayerServer?.let { it.personalGameMode ?: it.worldData.gameType } ?: GameType.SURVIVAL
}
