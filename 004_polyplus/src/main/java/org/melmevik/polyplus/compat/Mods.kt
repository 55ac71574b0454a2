/*
 * Answers whether given Fabric mods are present, through the Fabric loader. Each named flag below
 * asks once, on first read, and keeps that answer for the rest of the run.
 */
package org.melmevik.polyplus.compat

import net.fabricmc.loader.api.FabricLoader

public object Mods {
    /**
     * Any throwable from the loader, such as when no loader instance is available, counts as the
     * mod not being loaded rather than failing the caller.
     */
    public fun loaded(id: String): Boolean = try {
        FabricLoader.getInstance().isModLoaded(id)
    } catch (_: Throwable) {
        false
    }

    public val guiSlider: Boolean by lazy { loaded("gui_slider") }
    public val notEnoughAnimations: Boolean by lazy { loaded("notenoughanimations") }
    public val overflowAnimations: Boolean by lazy { loaded("overflowanimations") }
    public val cera: Boolean by lazy { loaded("cera") }
    public val exploitPreventer: Boolean by lazy { loaded("exploitpreventer") }
    public val evergreenHud: Boolean by lazy { loaded("evergreenhud") }
    public val entityModelFeatures: Boolean by lazy { loaded("entity_model_features") }
    public val wwaypoints: Boolean by lazy { loaded("wwaypoints") }
    public val iris: Boolean by lazy { loaded("iris") }
    public val chatting: Boolean by lazy { loaded("chatting") }
    public val replayMod: Boolean by lazy { loaded("replaymod") }
    public val flashback: Boolean by lazy { loaded("flashback") }
    public val keyframe: Boolean by lazy { loaded("keyframe") }
    public val distantHorizons: Boolean by lazy { loaded("distanthorizons") }
    public val vulkanMod: Boolean by lazy { loaded("vulkanmod") }
}
