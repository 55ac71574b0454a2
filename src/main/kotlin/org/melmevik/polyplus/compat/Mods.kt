/*
 * Answers whether optional companion mods are installed. Each property asks the Fabric loader
 * once, on first read, and reuses the cached answer after that. Every probe goes through loaded,
 * which turns any failure of the loader lookup into false, so callers only ever see true or false.
 */
package org.melmevik.polyplus.compat

import net.fabricmc.loader.api.FabricLoader

/**
 * Presence probes for the mods PolyPlus integrates with, queried straight from [FabricLoader].
 */
object Mods {
    /**
     * Evaluated on first access only; later reads return the stored result even if the loader's
     * state changes afterwards.
     */
    val chatting: Boolean by lazy { loaded("chatting") }

    val soundTweaks: Boolean by lazy { loaded("soundtweaks") }

    val smoothLoadingScreen: Boolean by lazy { loaded("smoothloadingscreen") }

    val wwaypoints: Boolean by lazy { loaded("wwaypoints") }

    val litematica: Boolean by lazy { loaded("litematica") }

    val flashback: Boolean by lazy { loaded("flashback") }

    val replayMod: Boolean by lazy { loaded("replaymod") }

    val overflowAnimations: Boolean by lazy { loaded("overflowanimations") }

    val keyframe: Boolean by lazy { loaded("keyframe") }

    val iris: Boolean by lazy { loaded("iris") }

    val distantHorizons: Boolean by lazy { loaded("distanthorizons") }

    val vulkanMod: Boolean by lazy { loaded("vulkanmod") }

    val emotecraft: Boolean by lazy { loaded("emotecraft") }

    /** Any of the known gender mod ids. */
    val genderMod: Boolean by lazy {
        // True if any one of the three ids is loaded; the || chain stops at the first match.
        loaded("female_gender_mod") || loaded("wildfire_gender") || loaded("feminine_gender_mod")
    }

    val guiSlider: Boolean by lazy { loaded("gui_slider") }

    val notEnoughAnimations: Boolean by lazy { loaded("notenoughanimations") }

    val cera: Boolean by lazy { loaded("cera") }

    /**
     * The type is inferred as Boolean from loaded's return value.
     */
    val entityModelFeatures by lazy { loaded("entity_model_features") }

    val evergreenHud by lazy { loaded("evergreenhud") }

    val exploitPreventer by lazy { loaded("exploitpreventer") }

    /** Whether the mod with [id] is loaded; false if the loader cannot be asked. */
    fun loaded(id: String) = try {
        // Catching Throwable covers Errors as well as exceptions raised by the lookup.
        FabricLoader.getInstance().isModLoaded(id)
    } catch (e: Throwable) {
        false
    }
}
