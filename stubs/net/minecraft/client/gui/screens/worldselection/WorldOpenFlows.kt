// Stand-in for Minecraft's world-opening steps (host class, not rebuilt): opening a saved world
// starts its integrated server.
package net.minecraft.client.gui.screens.worldselection

import java.util.Optional
import net.minecraft.client.Minecraft
import net.minecraft.server.WorldStem
import net.minecraft.server.packs.repository.PackRepository
import net.minecraft.world.level.LevelSettings
import net.minecraft.world.level.WorldDataConfiguration
import net.minecraft.world.level.levelgen.WorldOptions
import net.minecraft.world.level.storage.LevelStorageSource
import net.minecraft.world.level.storage.WorldData
import net.minecraft.world.level.storage.WorldDataAndGenSettings

class WorldOpenFlows(private val minecraft: Minecraft, private val levelSource: LevelStorageSource) {
    /** Opens world [levelId]; [onCancel] runs when it can't be opened. */
    /** Intermediary name of [openWorld]. */
    fun method_57784(levelId: String, onCancel: Runnable) = openWorld(levelId, onCancel)

    fun openWorld(levelId: String, onCancel: Runnable) {
        try {
            levelSource.validateAndCreateAccess(levelId).use { access ->
                val stem = WorldStem(WorldDataAndGenSettings(WorldData(access.getSummary().levelName)))
                minecraft.doWorldLoad(access, PackRepository(), stem, Optional.empty(), false)
            }
        } catch (e: Exception) {
            onCancel.run()
        }
    }

    /**
     * The settings and creation context to make a saved world again. The stand-in reads no level.dat,
     * so the new world gets a new seed, structures on, no bonus chest and the default data packs.
     */
    fun recreateWorldData(access: LevelStorageSource.LevelStorageAccess): Pair<LevelSettings, WorldCreationContext> {
        val options = WorldOptions(WorldOptions.randomSeed(), true, false)
        return LevelSettings(options.seed()) to WorldCreationContext(options, WorldDataConfiguration.DEFAULT)
    }
}
