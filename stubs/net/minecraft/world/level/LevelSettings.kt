// Stand-in for Minecraft's new-world settings (host class, not rebuilt): the seed, and the superflat
// settings the world's ground is laid out by (the stand-in generates no other terrain; null for the default).
package net.minecraft.world.level

class LevelSettings(val seed: Long, val flat: net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings? = null)
