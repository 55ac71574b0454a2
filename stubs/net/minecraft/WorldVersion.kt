// Stand-in for Minecraft's game version (host type, not rebuilt): its save data and network
// protocol versions.
package net.minecraft

import net.minecraft.world.level.storage.DataVersion

class WorldVersion(private val dataVersion: DataVersion, private val protocolVersion: Int) {
    fun dataVersion(): DataVersion = dataVersion

    fun protocolVersion(): Int = protocolVersion
}
