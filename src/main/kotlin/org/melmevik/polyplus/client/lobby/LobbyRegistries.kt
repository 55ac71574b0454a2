/*
 * Builds a frozen registry access for the lobby from data packs, with no level loaded. The
 * companion's load first reads every pack found in the lobby datapacks folder. If that throws, it
 * sets a shared flag and reads the vanilla pack alone, without the preset registries, dimension
 * registries or static tags. Static tags are read first, then world registries, then dimension
 * registries that may look up world entries. The caller later calls bindStaticTags to apply the
 * kept tags and the item component initializers.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.client.Minecraft
import net.minecraft.core.Registry
import net.minecraft.core.RegistryAccess
import net.minecraft.core.component.DataComponentInitializers
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.RegistryDataLoader
import net.minecraft.resources.ResourceKey
import net.minecraft.server.RegistryLayer
import net.minecraft.server.packs.PackResources
import net.minecraft.server.packs.PackType
import net.minecraft.server.packs.repository.ServerPacksSource
import net.minecraft.server.packs.resources.MultiPackResourceManager
import net.minecraft.tags.TagLoader
import net.minecraft.util.Util

// Loads the data-driven registries for the lobby; with vanilla data only, the preset registries are skipped.
class LobbyRegistries private constructor(
    val access: RegistryAccess.Frozen,
    private val staticTags: List<Registry.PendingTags<*>>,
) {
    // Attaches the loaded tags and item components to the static registries while no level is loaded.
    fun bindStaticTags() {
        // With a level loaded nothing is bound, so the tags and components in use are left as they
        // are.
        if (Minecraft.getInstance().level != null) {
            return
        }
        staticTags.forEach(Registry.PendingTags<*>::apply)
        // A failure here is logged, not thrown, so the tags applied above stay in place.
        runCatching { BuiltInRegistries.DATA_COMPONENT_INITIALIZERS.build(access) }
            .onSuccess { initializers -> initializers.forEach { it.apply() } }
            .onFailure { error -> LOBBY_LOGGER.warn("Lobby item components did not bind", error) }
    }

    companion object {
        /**
         * Shared across threads; once set it is never cleared here, so later loads go straight to
         * vanilla data.
         */
        @Volatile
        private var vanillaOnly = false

        private val PRESETS: Set<ResourceKey<out Registry<*>>> = setOf(
            Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST,
            Registries.WORLD_PRESET,
            Registries.FLAT_LEVEL_GENERATOR_PRESET,
        )

        // Loads the registries with mod content, falling back to vanilla data alone if that fails, then for the rest of the session.
        fun load(): LobbyRegistries {
            if (!vanillaOnly) {
                // The return leaves load on success; any thrown error lands in onFailure instead
                // and falls through to the vanilla load.
                runCatching { return load(trustedPacks(), full = true) }
                    .onFailure {
                        vanillaOnly = true
                        LOBBY_LOGGER.warn("Lobby registries failed to load with mod data, retrying with vanilla data only", it)
                    }
            }
            // With full false, the result carries no static tags, so bindStaticTags only runs the
            // component initializers.
            return load(listOf(ServerPacksSource.createVanillaPackSource().fullResources()), full = false)
        }

        private fun trustedPacks(): List<PackResources> {
            val mc = Minecraft.getInstance()
            val packs = ServerPacksSource.createPackRepository(
                mc.gameDirectory.toPath().resolve("polyplus/lobby/datapacks"),
                mc.directoryValidator(),
            )
            packs.reload()
            // Every pack found in the folder is selected, none left out.
            packs.setSelected(packs.availableIds)
            return packs.openAllSelected()
        }

        private fun load(sources: List<PackResources>, full: Boolean): LobbyRegistries =
            MultiPackResourceManager(PackType.SERVER_DATA, sources).use { resources ->
                val layers = RegistryLayer.createRegistryAccess()
                val staticTags = TagLoader.loadTagsForExistingRegistries(
                    resources,
                    layers.getLayer(RegistryLayer.STATIC)
                )

                val worldLayer = RegistryLayer.WORLD
                val worldRegistries = if (full) RegistryDataLoader.WORLD_REGISTRIES
                else RegistryDataLoader.WORLD_REGISTRIES.filter { it.key() !in PRESETS }
                val dimensionRegistries = if (full) RegistryDataLoader.DIMENSION_REGISTRIES else emptyList()

                val worldContext = layers.getAccessForLoading(worldLayer)
                // The world layer's loading context is combined with the static tags read above,
                // so world data can reference those tags.
                val lookups = TagLoader.buildUpdatedLookups(worldContext, staticTags)
                val executor = Util.backgroundExecutor()
                // join blocks the calling thread until the background executor finishes.
                val world = RegistryDataLoader.load(resources, lookups, worldRegistries, executor).join()
                // Dimension data can also look up the world registries just loaded; in
                // vanilla-only mode the list is empty.
                val dimensions = RegistryDataLoader.load(
                    resources,
                    lookups + world.listRegistries().toList(),
                    dimensionRegistries,
                    executor
                ).join()
                // The loaded registries replace the world layer onward; static tags are kept only
                // for a full load.
                LobbyRegistries(layers.replaceFrom(worldLayer, world, dimensions).compositeAccess(), staticTags.takeIf { full } ?: emptyList())
            }
    }
}
