// Stand-in for Minecraft's built-in dimension types (host class, not rebuilt): the overworld (sky
// light), the nether and the end (none).
package net.minecraft.world.level.dimension

import net.minecraft.core.Holder
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey

object BuiltinDimensionTypes {
    private val holders = ArrayList<Holder.Reference<DimensionType>>()

    @JvmField val OVERWORLD = register("overworld", true)
    @JvmField val NETHER = register("the_nether", false)
    @JvmField val END = register("the_end", false)

    val ALL: List<Holder.Reference<DimensionType>> get() = holders

    private fun register(name: String, skyLight: Boolean): ResourceKey<DimensionType> {
        val key = ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.fromNamespaceAndPath("minecraft", name))
        holders.add(Holder.Reference(key, DimensionType(skyLight)))
        return key
    }
}
