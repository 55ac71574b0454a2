// Stand-in for Minecraft's new-world context (host class, not rebuilt): the generation options and
// the data configuration the world is created with.
package net.minecraft.client.gui.screens.worldselection

import net.minecraft.world.level.WorldDataConfiguration
import net.minecraft.world.level.levelgen.WorldOptions

class WorldCreationContext(private val options: WorldOptions, private val dataConfiguration: WorldDataConfiguration) {
    fun options(): WorldOptions = options

    fun dataConfiguration(): WorldDataConfiguration = dataConfiguration

    fun withOptions(next: WorldOptions): WorldCreationContext = WorldCreationContext(next, dataConfiguration)

    fun withDataConfiguration(next: WorldDataConfiguration): WorldCreationContext = WorldCreationContext(options, next)

    /** The stand-in has no dimensions to check: a context is always whole. */
    fun validate() {}
}
