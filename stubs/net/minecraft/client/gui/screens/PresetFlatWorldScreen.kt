// Stand-in for Minecraft's superflat preset screen (host class, not rebuilt): only its preset code
// reader is called. A code is the layers, bottom first, each "block" or "height*block", joined by
// commas, then optionally ";" and the biome's id; an unknown biome gives plains, an unreadable
// layer list the default settings.
package net.minecraft.client.gui.screens

import net.minecraft.core.HolderGetter
import net.minecraft.core.registries.Registries
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.level.biome.Biomes
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings

class PresetFlatWorldScreen private constructor() : Screen(Component.translatable("createWorld.customize.presets.title")) {
    companion object {
        /** The name of a preset that has no key. */
        @JvmField val UNKNOWN_PRESET: Component = Component.translatable("flat_world_preset.unknown")

        /** Intermediary name of [UNKNOWN_PRESET]. */
        val field_37908: Component get() = UNKNOWN_PRESET

        /** [code] read over [settings] (its structure overrides kept); structure sets and placed features are not part of a code. */
        @JvmStatic
        fun fromString(
            blocks: HolderGetter<Block>,
            biomes: HolderGetter<Biome>,
            structureSets: HolderGetter<Any>,
            placedFeatures: HolderGetter<Any>,
            code: String,
            settings: FlatLevelGeneratorSettings,
        ): FlatLevelGeneratorSettings {
            val parts = code.split(';')
            val layers = parts[0].split(',').map { layer(blocks, it.trim()) ?: return FlatLevelGeneratorSettings.getDefault() }
            val biome = parts.getOrNull(1)?.let { Identifier.tryParse(it.trim()) }
                ?.let { biomes.get(ResourceKey.create(Registries.BIOME, it)).orElse(null) }
                ?: biomes.getOrThrow(Biomes.PLAINS)
            return settings.withBiomeAndLayers(layers, settings.structureOverrides(), biome).also { it.updateLayers() }
        }

        /** Intermediary name of [fromString]. */
        @JvmStatic
        fun method_29060(
            blocks: HolderGetter<Block>, biomes: HolderGetter<Biome>, structureSets: HolderGetter<Any>, placedFeatures: HolderGetter<Any>,
            code: String, settings: FlatLevelGeneratorSettings,
        ): FlatLevelGeneratorSettings = fromString(blocks, biomes, structureSets, placedFeatures, code, settings)

        /** One "height*block" or "block" layer; null when the height or the block is not one. */
        private fun layer(blocks: HolderGetter<Block>, text: String): FlatLayerInfo? {
            val height = if ('*' in text) text.substringBefore('*').toIntOrNull() ?: return null else 1
            if (height < 1) return null
            val id = Identifier.tryParse(text.substringAfter('*')) ?: return null
            val block = blocks.get(ResourceKey.create(Registries.BLOCK, id)).orElse(null)?.value() ?: return null
            return FlatLayerInfo(height, block)
        }
    }
}
