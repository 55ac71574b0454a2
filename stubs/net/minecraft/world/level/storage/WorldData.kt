// Stand-in for Minecraft's WorldData (host class, not rebuilt): a world's saved settings; here only its name.
package net.minecraft.world.level.storage

class WorldData(private val levelName: String) {
    fun getLevelName(): String = levelName

    /** Intermediary name of [getLevelName]. */
    fun method_150(): String = getLevelName()
}
