// Stand-in for Minecraft's fluid tags (host class, not rebuilt): water and lava, under their intermediary names too.
package net.minecraft.tags

import net.minecraft.resources.Identifier
import net.minecraft.world.level.material.Fluid

object FluidTags {
    @JvmField val WATER = TagKey<Fluid>(Identifier("minecraft", "water"))
    @JvmField val LAVA = TagKey<Fluid>(Identifier("minecraft", "lava"))

    @JvmField val field_15517 = WATER
    @JvmField val field_15518 = LAVA
}
