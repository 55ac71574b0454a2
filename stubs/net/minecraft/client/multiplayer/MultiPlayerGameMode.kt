// Stand-in for Minecraft's client game mode (host class, not rebuilt): makes the local player of a
// joined world.
package net.minecraft.client.multiplayer

import net.minecraft.client.ClientRecipeBook
import net.minecraft.client.Minecraft
import net.minecraft.client.player.ItemActivation
import net.minecraft.client.player.LocalPlayer
import net.minecraft.stats.StatsCounter

class MultiPlayerGameMode(private val minecraft: Minecraft, private val connection: ClientPacketListener) {
    fun createPlayer(level: ClientLevel, stats: StatsCounter, recipeBook: ClientRecipeBook, activation: ItemActivation): LocalPlayer =
        LocalPlayer(level, minecraft.gameProfile)
}
