// Stand-in for Minecraft's world stem (host class, not rebuilt): what a world is loaded from, its saved
// data and generation settings (the stand-in keeps no registries or data packs).
package net.minecraft.server

import net.minecraft.world.level.storage.WorldDataAndGenSettings

class WorldStem(private val worldDataAndGenSettings: WorldDataAndGenSettings) {
    fun worldDataAndGenSettings(): WorldDataAndGenSettings = worldDataAndGenSettings
}
