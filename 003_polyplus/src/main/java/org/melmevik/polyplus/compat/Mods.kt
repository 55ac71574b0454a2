/*
 * Reports whether each of a fixed set of Fabric mods is present, asking the loader once per flag
 * on first read and keeping that answer.
 */
package org.melmevik.polyplus.compat

import net.fabricmc.loader.api.FabricLoader

object Mods {
    /**
     * Each flag is fixed at its first read; later reads return the cached value without asking the
     * loader again.
     */
    val chatting: Boolean by lazy { loaded("chatting") }
    val evergreenHud: Boolean by lazy { loaded("evergreenhud") }
    val exploitPreventer: Boolean by lazy { loaded("exploitpreventer") }
    val entityModelFeatures: Boolean by lazy { loaded("entity_model_features") }
    val notEnoughAnimations: Boolean by lazy { loaded("notenoughanimations") }
    val wwaypoints: Boolean by lazy { loaded("wwaypoints") }
    val replayMod: Boolean by lazy { loaded("replaymod") }
    val flashback: Boolean by lazy { loaded("flashback") }
    val iris: Boolean by lazy { loaded("iris") }
    val vulkanMod: Boolean by lazy { loaded("vulkanmod") }
    val distantHorizons: Boolean by lazy { loaded("distanthorizons") }

    /**
     * Any exception from the loader query yields false, so a check never throws.
     */
    fun loaded(id: String): Boolean = runCatching {
        FabricLoader.getInstance().isModLoaded(id)
    }.getOrDefault(false)
}
