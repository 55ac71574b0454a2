// Stand-in for Minecraft's pair of a world's saved data and its generation settings (host class, not
// rebuilt): the data alone here, as the stand-in generates no terrain.
package net.minecraft.world.level.storage

class WorldDataAndGenSettings(private val data: WorldData) {
    fun data(): WorldData = data
}
