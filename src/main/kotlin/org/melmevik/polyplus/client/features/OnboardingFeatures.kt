package org.melmevik.polyplus.client.features

import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.config.v1.ConfigManager
import org.melmevik.oneconfig.api.config.v1.Tree
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme
import org.melmevik.polyplus.client.PolyPlusConfig

/**
 * Applies the onboarding choices (and the modpack's one-time defaults) to the other mods, through
 * their OneConfig config trees: a mod counts as available once its tree is registered. Each step
 * reports whether it wrote its options, so OnboardingTickHandler repeats it until it does.
 */
object OnboardingFeatures {
    private val LOGGER = LogManager.getLogger("PolyPlus/Onboarding")

    private const val POLYSPRINT = "polysprint"
    private const val POLYBLUR = "polyblur"
    private const val ANIMATIUM = "animatium"
    private const val ITEMPHYSIC = "itemphysiclite"

    /** The Mods step's cards: modpack features whose look the player picks, each with a guide (ModGuide). */
    enum class ModCard { GRASS, FIRE_OVERLAY, SHIELD_HEIGHT, MOUNT, BLOCK_HIGHLIGHT }

    val polySprintAvailable: Boolean get() = tree(POLYSPRINT) != null

    val polyBlurAvailable: Boolean get() = tree(POLYBLUR) != null

    /** The onboarding's Mods step is still to be answered. */
    fun needsModSettingsChoice(): Boolean = !PolyPlusConfig.onboardingModSettingsChosen

    /** The Motion blur step is still to be answered, PolyBlur being installed. */
    fun needsMotionBlurChoice(): Boolean = polyBlurAvailable && !PolyPlusConfig.onboardingMotionBlurChosen

    /** The mod guides are still to be shown. */
    fun needsGuides(): Boolean = !PolyPlusConfig.onboardingGuidesSeen

    /**
     * The built-in theme of the active theme's style (frosted, glass, Minecraft) in the light or
     * dark mode, for the main menu's theme toggle; null when the active theme is no built-in one.
     */
    fun themeVariant(light: Boolean): OneConfigUITheme? {
        val active = OneConfigTheme.active ?: OneConfigTheme.POLYFROSTED_DARK
        if (active !in OneConfigTheme.builtIn()) return null
        return OneConfigTheme.builtIn().firstOrNull { it.style == active.style && it.isLight == light }
    }

    /** Marks the onboarding's own choices applied: the flow stores them in PolyPlusConfig itself. */
    fun applyCoreSettings() {
        PolyPlusConfig.onboardingFeaturesApplied = true
    }

    fun applyToggleSprint(enabled: Boolean) {
        write(POLYSPRINT, mapOf("toggleSprint" to enabled))
    }

    /** True once PolyBlur took the choice. */
    fun applyMotionBlur(mode: Int, enabled: Boolean): Boolean =
        write(POLYBLUR, mapOf("enabled" to enabled, "mode" to mode))

    /** Animatium's item position goes back to the modern one, once. */
    fun resetAnimatiumItemPosition() {
        if (write(ANIMATIUM, mapOf("oldItemPosition" to false))) markDone { PolyPlusConfig.animatiumItemPositionReset = true }
    }

    /** ItemPhysic Lite starts off, once; the player may turn it on. */
    fun disableItemPhysicByDefault() {
        if (write(ITEMPHYSIC, mapOf("enabled" to false))) markDone { PolyPlusConfig.itemPhysicDefaultApplied = true }
    }

    /** Writes the chosen options of each mod now available; true when any was written. */
    fun applyPendingModOptions(): Boolean {
        val pending = PolyPlusConfig.onboardingPendingModOptions
        val written = pending.keys.filter { mod -> tree(mod) != null && write(mod, pending.getValue(mod)) }
        written.forEach(pending::remove)
        return written.isNotEmpty()
    }

    private fun markDone(flag: () -> Unit) {
        flag()
        PolyPlusConfig.save()
    }

    /** The mod's config tree, by its id less the file extension ("polysprint.json" for polysprint). */
    private fun tree(mod: String): Tree? =
        ConfigManager.active().trees().firstOrNull { it.id.substringBeforeLast('.') == mod }

    /**
     * Sets the options on the mod's tree and saves it; false when the mod is absent or an option is
     * missing or of another type, in which case nothing is saved.
     */
    private fun write(mod: String, options: Map<String, Any>): Boolean {
        val tree = tree(mod) ?: return false
        return runCatching {
            for ((id, value) in options) {
                val property = tree.getProp(id) ?: error("$mod has no option $id")
                // Saved numbers read back as doubles; an option holds the type of its current value.
                property.setAs(if (value is Number && property.get() is Int) value.toInt() else value)
            }
            ConfigManager.active().save(tree)
        }.onFailure { LOGGER.warn("Could not apply onboarding options to {}", mod, it) }.isSuccess
    }
}
