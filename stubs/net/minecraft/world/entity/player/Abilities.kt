// Stand-in for Minecraft's player abilities (host class, not rebuilt): whether the player flies.
package net.minecraft.world.entity.player

class Abilities {
    @JvmField var flying = false
    @JvmField var mayfly = false
}
