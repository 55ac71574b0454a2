// Stand-in for Minecraft's version constants (host class, not rebuilt): the version the launcher runs.
package net.minecraft

import net.minecraft.world.level.storage.DataVersion

object SharedConstants {
    private val CURRENT = WorldVersion(DataVersion(4556), 773)

    @JvmStatic
    fun getCurrentVersion(): WorldVersion = CURRENT
}
