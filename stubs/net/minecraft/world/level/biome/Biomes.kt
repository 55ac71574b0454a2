// Stand-in for Minecraft's biome keys (host class, not rebuilt): plains (the stand-in level's
// biome), the oceans the lobby names and the superflat presets' biomes, with the game's base temperatures.
package net.minecraft.world.level.biome

import net.minecraft.core.Holder
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey

object Biomes {
    private val holders = ArrayList<Holder.Reference<Biome>>()

    @JvmField val PLAINS = register("plains", 0.8f)
    @JvmField val OCEAN = register("ocean", 0.5f)
    @JvmField val DEEP_OCEAN = register("deep_ocean", 0.5f)
    @JvmField val WARM_OCEAN = register("warm_ocean", 0.5f)
    @JvmField val LUKEWARM_OCEAN = register("lukewarm_ocean", 0.5f)
    @JvmField val DEEP_LUKEWARM_OCEAN = register("deep_lukewarm_ocean", 0.5f)
    @JvmField val COLD_OCEAN = register("cold_ocean", 0.5f)
    @JvmField val DEEP_COLD_OCEAN = register("deep_cold_ocean", 0.5f)
    @JvmField val FROZEN_OCEAN = register("frozen_ocean", 0.0f)
    @JvmField val DEEP_FROZEN_OCEAN = register("deep_frozen_ocean", 0.5f)
    @JvmField val DESERT = register("desert", 2.0f)
    @JvmField val WINDSWEPT_HILLS = register("windswept_hills", 0.2f)

    /** Every biome known here, keyed. */
    val ALL: List<Holder.Reference<Biome>> get() = holders

    /** The biome registered under [key]. */
    fun holder(key: ResourceKey<Biome>): Holder.Reference<Biome> = holders.first { it.key() == key }

    private fun register(name: String, temperature: Float): ResourceKey<Biome> {
        val key = ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("minecraft", name))
        holders.add(Holder.Reference(key, Biome(temperature)))
        return key
    }
}
