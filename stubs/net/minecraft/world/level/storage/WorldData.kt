// Stand-in for Minecraft's WorldData (host class, not rebuilt): a world's saved settings; here only its name.
package net.minecraft.world.level.storage

class WorldData(@get:JvmName("levelNameProperty") val levelName: String) {
    /** The world's game mode for new players, and whether commands (cheats) are allowed. */
    var gameType = net.minecraft.world.level.GameType.SURVIVAL
    var isAllowCommands = false

    fun getLevelName(): String = levelName

    /** Intermediary name of [getLevelName]. */
    fun method_150(): String = getLevelName()
}
