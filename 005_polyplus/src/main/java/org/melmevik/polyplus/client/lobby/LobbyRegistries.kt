/*
 * Builds the lobby's registry access by loading world and dimension registries from pack
 * resources, on top of static tags read from the same resources. load first tries the packs in the
 * lobby datapack folder. If anything throws, it sets a flag and from then on uses only the
 * built-in vanilla pack. That fallback also drops a few world registries, all dimension registries
 * and the static tags. bindStaticTags can later apply whatever tags were kept.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.class_2378
import net.minecraft.class_310
import net.minecraft.class_3262
import net.minecraft.class_3264
import net.minecraft.class_3286
import net.minecraft.class_3503
import net.minecraft.class_5455
import net.minecraft.class_6861
import net.minecraft.class_7655
import net.minecraft.class_7659
import net.minecraft.class_7924

// Registries for the lobby, loaded from the lobby's datapacks, or from vanilla data alone when that
// fails.
class LobbyRegistries private constructor(val access: class_5455.class_6890, private val staticTags: List<class_2378.class_10106<*>>) {
    // Binds the static tags, but only while no level is loaded.
    fun bindStaticTags() {
        if (class_310.method_1551().field_1687 != null) {
            return
        }
        for (tag in staticTags) {
            tag.method_62696()
        }
    }

    companion object {
        // Registries left out of the vanilla-only fallback.
        private val PRESETS = setOf(
            class_7924.field_43089,
            class_7924.field_41250,
            class_7924.field_41242,
        )

        // Set once a load with mod data has failed; later loads use vanilla data only.
        @Volatile
        private var vanillaOnly = false

        @JvmStatic
        fun componentsBound(): Boolean {
            // Always true; nothing is checked.
            return true
        }

        fun load(): LobbyRegistries {
            if (!vanillaOnly) {
                try {
                    return load(trustedPacks(), true)
                } catch (error: Throwable) {
                    // The flag is never cleared in this class, so after one failure every later
                    // load skips the datapack folder; catching Throwable covers errors as well as
                    // exceptions.
                    vanillaOnly = true
                    LOBBY_LOGGER.warn("Lobby registries failed to load with mod data, retrying with vanilla data only", error)
                }
            }
            return load(listOf(class_3286.method_45287()), false)
        }

        // Opens the selected packs of the repository rooted at polyplus/lobby/datapacks.
        private fun trustedPacks(): List<class_3262> {
            val minecraft = class_310.method_1551()
            val packs = class_3286.method_45286(
                minecraft.field_1697.toPath().resolve("polyplus/lobby/datapacks"),
                minecraft.method_52702(),
            )
            packs.method_14445()
            packs.method_14447(packs.method_29206())
            return packs.method_29211()
        }

        private fun load(sources: List<class_3262>, full: Boolean): LobbyRegistries {
            // use closes the resource manager when the block ends, whether the block returns or
            // throws.
            return class_6861(class_3264.field_14190, sources).use { resources ->
                val layers = class_7659.method_45139()
                val staticTags = class_3503.method_61307(resources, layers.method_45928(class_7659.field_39971))
                val worldLayer = class_7659.field_39972
                val allWorld = class_7655.field_39968
                // The fallback keeps only the world registries whose comp_985 is not in PRESETS.
                val worldRegistries = if (full) allWorld else allWorld.filterNot { it.comp_985() in PRESETS }
                val dimensionRegistries = if (full) class_7655.field_39969 else emptyList()
                val worldContext = layers.method_45935(worldLayer)
                val lookups = class_3503.method_61313(worldContext, staticTags)
                val world = class_7655.method_56515(resources, lookups, worldRegistries)
                // Dimension registries are loaded against the static-tag lookups plus the world
                // registries just built, so the world registries must load first.
                val dimensionContext = lookups + world.method_62678().toList()
                val dimensions = class_7655.method_56515(resources, dimensionContext, dimensionRegistries)
                val merged = layers.method_45930(worldLayer, world, dimensions)
                val composite = merged.method_45926()
                // The vanilla-only fallback keeps no static tags.
                LobbyRegistries(composite, if (full) staticTags else emptyList())
            }
        }
    }
}
