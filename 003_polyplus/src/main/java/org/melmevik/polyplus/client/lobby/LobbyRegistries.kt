/*
 * Builds a registry access for the lobby that is separate from any world. Each load first loads
 * world registries, then dimension registries against those entries, and merges both into one
 * layer of a fresh layered set. load() tries the full pack set first. On any throw it sets a flag
 * and loads from the single vanilla source instead, without the PRESETS registries, without
 * dimension registries and without static tags. bindStaticTags() applies whatever tags were kept,
 * later and only while no world is loaded.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.class_2378
import net.minecraft.class_310
import net.minecraft.class_3262
import net.minecraft.class_3264
import net.minecraft.class_3286
import net.minecraft.class_3503
import net.minecraft.class_5321
import net.minecraft.class_5455
import net.minecraft.class_6861
import net.minecraft.class_7655
import net.minecraft.class_7659
import net.minecraft.class_7924

/**
 * A separate registry access for the lobby, built from its own pack repository under
 * `polyplus/lobby/datapacks` in the game directory.
 *
 * If the full load throws, the loader falls back to vanilla data only and keeps doing so for
 * every later load.
 */
class LobbyRegistries private constructor(
    val access: class_5455.class_6890,
    private val staticTags: List<class_2378.class_10106<*>>,
) {
    /** Applies the loaded static tags; skipped while a world is loaded. */
    fun bindStaticTags() {
        if (class_310.method_1551().field_1687 != null) return

        // The list is empty after a vanilla-only load, so nothing is applied then.
        staticTags.forEach { it.method_62696() }
    }

    companion object {
        @Volatile
        private var vanillaOnly = false

        /** Worldgen registries left out of a vanilla-only load. */
        private val PRESETS: Set<class_5321<out class_2378<*>>> = setOf(
            class_7924.field_43089,
            class_7924.field_41250,
            class_7924.field_41242,
        )

        fun load(): LobbyRegistries {
            if (!vanillaOnly) {
                try {
                    return load(trustedPacks(), true)
                } catch (error: Throwable) {
                    // Throwable is caught, so errors as well as exceptions switch every later call
                    // to the fallback.
                    vanillaOnly = true
                    LOBBY_LOGGER.warn(
                        "Lobby registries failed to load with mod data, retrying with vanilla data only",
                        error
                    )
                }
            }
            // Reached both after a failed full load and on every call once the flag is set; a
            // throw here is not caught and reaches the caller.
            return load(listOf(class_3286.method_45287()), false)
        }

        private fun trustedPacks(): List<class_3262> {
            val mc = class_310.method_1551()
            val packs = class_3286.method_45286(
                mc.field_1697.toPath().resolve("polyplus/lobby/datapacks"),
                mc.method_52702(),
            )
            // This runs before the selection below, which is fed from the repository's own list,
            // and both run before the packs are read back.
            packs.method_14445()
            packs.method_14447(packs.method_29206())
            return packs.method_29211()
        }

        private fun load(sources: List<class_3262>, full: Boolean): LobbyRegistries {
            // use closes the resource manager when the block returns or throws, so a failed full
            // load releases it before the fallback opens a new one.
            class_6861(class_3264.field_14190, sources).use { resources ->
                val layers = class_7659.method_45139()
                val staticTags = class_3503.method_61307(resources, layers.method_45928(class_7659.field_39971))
                val worldLayer = class_7659.field_39972

                val allWorld = class_7655.field_39968
                // Registries are matched by the key from comp_985; the PRESETS keys are left out
                // only when full is false.
                val worldRegistries = if (full) allWorld else allWorld.filter { it.comp_985() !in PRESETS }
                // With no dimension registries listed, the second load below has nothing to load.
                val dimensionRegistries = if (full) class_7655.field_39969 else emptyList()

                val worldContext = layers.method_45935(worldLayer)
                val lookups = class_3503.method_61313(worldContext, staticTags)
                val world = class_7655.method_56515(resources, lookups, worldRegistries)
                // Dimensions load against the worldgen entries above.
                val dimensionContext = lookups + world.method_62678().toList()
                val dimensions = class_7655.method_56515(resources, dimensionContext, dimensionRegistries)

                val merged = layers.method_45930(worldLayer, world, dimensions)
                // Static tags are kept only for a full load.
                return LobbyRegistries(merged.method_45926(), if (full) staticTags else emptyList())
            }
        }
    }
}
