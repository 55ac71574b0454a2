// Stand-in for Minecraft's item list (host class, not rebuilt): air (no item), the block items of
// the superflat presets' layers and the buckets that stand for fluid layers, each registered in
// BuiltInRegistries.ITEM under minecraft:<its name in lower case>.
package net.minecraft.world.item

import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier

object Items {
    @JvmField val AIR = register("air")
    @JvmField val BEDROCK = register("bedrock")
    @JvmField val DIRT = register("dirt")
    @JvmField val GRASS_BLOCK = register("grass_block")
    @JvmField val STONE = register("stone")
    @JvmField val SAND = register("sand")
    @JvmField val SANDSTONE = register("sandstone")
    @JvmField val WATER_BUCKET = register("water_bucket")
    @JvmField val LAVA_BUCKET = register("lava_bucket")

    /** Intermediary names of [AIR], [WATER_BUCKET] and [LAVA_BUCKET]. */
    val field_8162: Item get() = AIR
    val field_8705: Item get() = WATER_BUCKET
    val field_8187: Item get() = LAVA_BUCKET

    private fun register(name: String): Item =
        Registry.register(BuiltInRegistries.ITEM, Identifier.fromNamespaceAndPath("minecraft", name), Item())
}
