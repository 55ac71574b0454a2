// Stand-in for Minecraft's new-world context (host class, not rebuilt): the generation options and
// the data configuration the world is created with, and its superflat settings once customised.
package net.minecraft.client.gui.screens.worldselection

import net.minecraft.core.RegistryAccess
import net.minecraft.world.level.WorldDataConfiguration
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings
import net.minecraft.world.level.levelgen.WorldOptions

class WorldCreationContext(
    private val options: WorldOptions,
    private val dataConfiguration: WorldDataConfiguration,
    private val flatSettings: FlatLevelGeneratorSettings? = null,
) {
    fun options(): WorldOptions = options

    fun dataConfiguration(): WorldDataConfiguration = dataConfiguration

    /** The superflat settings of the overworld, once they are customised; null otherwise. */
    fun flatSettings(): FlatLevelGeneratorSettings? = flatSettings

    /** The registries the world is generated with. */
    fun worldgenLoadContext(): RegistryAccess.Frozen = RegistryAccess.Builtin

    fun withDataConfiguration(next: WorldDataConfiguration): WorldCreationContext = WorldCreationContext(options, next, flatSettings)

    fun withFlatSettings(next: FlatLevelGeneratorSettings): WorldCreationContext = WorldCreationContext(options, dataConfiguration, next)

    /** Intermediary names of [worldgenLoadContext] and [dataConfiguration]. */
    fun method_45689(): RegistryAccess.Frozen = worldgenLoadContext()
    fun comp_1030(): WorldDataConfiguration = dataConfiguration()

    /** The stand-in has no dimensions to check: a context is always whole. */
    fun validate() {}
}
