// Stand-in for Minecraft's level (host class, not rebuilt): what every world is (a block reader),
// and the keys of the three vanilla dimensions.
package net.minecraft.world.level

import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey

abstract class Level : BlockGetter {
    /** How much the sky is darkened (0 at noon, 11 at midnight); a level without a day clock stays at noon. */
    open val skyDarken: Int get() = 0

    companion object {
        private val DIMENSION = ResourceKey.createRegistryKey<Level>(Identifier.fromNamespaceAndPath("minecraft", "dimension"))

        @JvmField val OVERWORLD: ResourceKey<Level> = ResourceKey.create(DIMENSION, Identifier.fromNamespaceAndPath("minecraft", "overworld"))
        @JvmField val NETHER: ResourceKey<Level> = ResourceKey.create(DIMENSION, Identifier.fromNamespaceAndPath("minecraft", "the_nether"))
        @JvmField val END: ResourceKey<Level> = ResourceKey.create(DIMENSION, Identifier.fromNamespaceAndPath("minecraft", "the_end"))
    }
}
