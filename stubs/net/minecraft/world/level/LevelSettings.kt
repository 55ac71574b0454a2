// Stand-in for Minecraft's new-world settings (host class, not rebuilt): the seed, the superflat
// settings the world's ground is laid out by (the stand-in generates no other terrain; null for the default),
// and the game mode, hardcore and commands that the world's level.dat keeps.
package net.minecraft.world.level

class LevelSettings(
    val seed: Long,
    val flat: net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings? = null,
    val gameType: GameType = GameType.SURVIVAL,
    val hardcore: Boolean = false,
    val allowCommands: Boolean = false,
)
