// Stand-in for Minecraft's difficulty levels (host class, not rebuilt).
package net.minecraft.world

enum class Difficulty { PEACEFUL, EASY, NORMAL, HARD }
