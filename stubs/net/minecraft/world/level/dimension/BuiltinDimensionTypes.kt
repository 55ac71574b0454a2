// Stand-in for Minecraft's built-in dimension types (host class, not rebuilt): the overworld (sky
// light and the day clock), the nether (a ceiling) and the end, both without sky light or a running day.
package net.minecraft.world.level.dimension

import net.minecraft.core.Holder
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.world.clock.WorldClock

object BuiltinDimensionTypes {
    private val holders = ArrayList<Holder.Reference<DimensionType>>()

    @JvmField val OVERWORLD = register("overworld", DimensionType(true, clock = WorldClock.OVERWORLD))
    @JvmField val NETHER = register("the_nether", DimensionType(false, ceiling = true, fixedTime = true))
    @JvmField val END = register("the_end", DimensionType(false, fixedTime = true))

    val ALL: List<Holder.Reference<DimensionType>> get() = holders

    private fun register(name: String, type: DimensionType): ResourceKey<DimensionType> {
        val key = ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.fromNamespaceAndPath("minecraft", name))
        holders.add(Holder.Reference(key, type))
        return key
    }
}
