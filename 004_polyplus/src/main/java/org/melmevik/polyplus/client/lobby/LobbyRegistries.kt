/*
 * Builds a separate registry set for the lobby, first from packs under polyplus/lobby/datapacks
 * and otherwise from vanilla data only. If the full load throws, a session-wide flag makes every
 * later load skip straight to the vanilla fallback. The fallback leaves out the PRESETS registries
 * and all dimension registries and keeps no static tags.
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
 * The private constructor means instances come only from load.
 */
internal class LobbyRegistries private constructor(
    val access: class_5455.class_6890,
    private val staticTags: List<class_2378.class_10106<*>>,
) {
    // skipped while a world is loaded
    fun bindStaticTags() {
        // For a fallback instance staticTags is empty, so this loop does nothing.
        if (class_310.method_1551().field_1687 != null) return
        for (tags in staticTags) tags.method_62696()
    }

    companion object {
        // registries left out when only vanilla data is loaded
        private val PRESETS: Set<class_5321<out class_2378<*>>> = setOf(class_7924.field_43089, class_7924.field_41250, class_7924.field_41242)

        // set for the rest of the session once loading with mod data has failed
        @Volatile private var vanillaOnly = false

        fun load(): LobbyRegistries {
            if (!vanillaOnly) {
                // The return inside the inline runCatching exits load at once on success, so only
                // a throw reaches onFailure.
                runCatching { return load(trustedPacks(), full = true) }.onFailure {
                    vanillaOnly = true
                    LOBBY_LOGGER.warn("Lobby registries failed to load with mod data, retrying with vanilla data only", it)
                }
            }
            return load(listOf(class_3286.method_45287()), full = false)
        }

        private fun trustedPacks(): List<class_3262> {
            val mc = class_310.method_1551()
            val repository = class_3286.method_45286(mc.field_1697.toPath().resolve("polyplus/lobby/datapacks"), mc.method_52702())
            repository.method_14445()
            repository.method_14447(repository.method_29206())
            return repository.method_29211()
        }

        /**
         * use closes the resource source when loading ends, including when it throws.
         */
        private fun load(sources: List<class_3262>, full: Boolean): LobbyRegistries =
            class_6861(class_3264.field_14190, sources).use { source ->
                // world registries load against the static tags, dimensions against both
                val layers = class_7659.method_45139()
                val staticTags = class_3503.method_61307(source, layers.method_45928(class_7659.field_39971))
                val world = class_7659.field_39972
                // In fallback mode entries whose comp_985 key is one of the three PRESETS keys are
                // dropped before loading.
                val presets = class_7655.field_39968.let { if (full) it else it.filterNot { e -> e.comp_985() in PRESETS } }
                // With an empty list the second method_56515 call below loads nothing.
                val dimension = if (full) class_7655.field_39969 else emptyList()
                val base = layers.method_45935(world)
                val context = class_3503.method_61313(base, staticTags)
                val loaded = class_7655.method_56515(source, context, presets)
                // loaded must exist before this, because the dimension load reads from the
                // combined list.
                val inner = context + loaded.method_62678().toList()
                val reference = class_7655.method_56515(source, inner, dimension)
                // Static tags are kept only for a full load, which is what makes bindStaticTags a
                // no-op otherwise.
                LobbyRegistries(layers.method_45930(world, loaded, reference).method_45926(), if (full) staticTags else emptyList())
            }
    }
}
