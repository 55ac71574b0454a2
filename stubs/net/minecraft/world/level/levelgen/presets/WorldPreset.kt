// Stand-in for Minecraft's world presets (host class, not rebuilt): the vanilla world types by key;
// the stand-in has no terrain generator, so a preset is its name.
package net.minecraft.world.level.levelgen.presets

import net.minecraft.core.Holder
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey

class WorldPreset private constructor() {
    companion object {
        private val REGISTRY = Identifier("minecraft", "worldgen/world_preset")

        private fun preset(name: String): Holder<WorldPreset> =
            Holder.Reference(ResourceKey(REGISTRY, Identifier("minecraft", name)), WorldPreset())

        /** The presets the world screen offers first, then the ones behind "more". */
        @JvmField
        val NORMAL: List<Holder<WorldPreset>> = listOf("normal", "flat", "large_biomes", "amplified").map(::preset)
        @JvmField
        val ALT: List<Holder<WorldPreset>> = listOf("single_biome_surface", "debug_all_block_states").map(::preset)
    }
}
