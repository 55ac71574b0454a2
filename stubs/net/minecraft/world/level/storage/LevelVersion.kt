// Stand-in for Minecraft's saved-world version (host class, not rebuilt): the data version a world
// was last saved with.
package net.minecraft.world.level.storage

class LevelVersion(private val minecraftVersion: DataVersion) {
    fun minecraftVersion(): DataVersion = minecraftVersion
}
