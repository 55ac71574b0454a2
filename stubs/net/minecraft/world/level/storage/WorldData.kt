// Stand-in for Minecraft's WorldData (host class, not rebuilt): a world's saved settings (its name, game
// mode, hardcore and commands), as level.dat's Data compound keeps them.
package net.minecraft.world.level.storage

import net.minecraft.nbt.CompoundTag
import net.minecraft.world.level.GameType

class WorldData(@get:JvmName("levelNameProperty") val levelName: String) {
    /** The world's game mode for new players, whether it is hardcore, and whether commands (cheats) are allowed. */
    var gameType = GameType.SURVIVAL
    var isHardcore = false
    var isAllowCommands = false

    fun getLevelName(): String = levelName

    /** level.dat's Data compound of these settings. */
    fun createTag(): CompoundTag = CompoundTag().apply {
        putString("LevelName", levelName)
        putInt("GameType", gameType.getId())
        putByte("hardcore", if (isHardcore) 1 else 0)
        putByte("allowCommands", if (isAllowCommands) 1 else 0)
    }

    /** Intermediary name of [getLevelName]. */
    fun method_150(): String = getLevelName()

    companion object {
        /** The settings in level.dat's Data compound [tag]; [name] when it names none (an empty level.dat). */
        @JvmStatic
        fun parse(tag: CompoundTag, name: String): WorldData = WorldData(tag.getStringOr("LevelName", name)).apply {
            gameType = GameType.byId(tag.getIntOr("GameType", 0))
            isHardcore = tag.getByte("hardcore").orElse(0) != 0.toByte()
            isAllowCommands = tag.getByte("allowCommands").orElse(0) != 0.toByte()
        }
    }
}
