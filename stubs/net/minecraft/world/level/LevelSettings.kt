// Stand-in for Minecraft's new-world settings (host class, not rebuilt).
package net.minecraft.world.level

class LevelSettings(val seed: Long)
