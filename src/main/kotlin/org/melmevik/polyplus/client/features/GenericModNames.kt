/*
 * Adds readable display metadata to configuration trees whose title matches a fixed table of mod
 * names. initialize covers trees registered later and then sweeps those already active, sending
 * each one through rename. rename sets a card title and appends the original title to the tree's
 * aliases. When a loaded mod has the same name, ignoring case, rename also copies that mod's
 * authors, credits, version and description onto the card; trees with a non-string or unlisted
 * title are left alone.
 */
package org.melmevik.polyplus.client.features

import org.melmevik.oneconfig.api.config.v1.ConfigManager
import org.melmevik.oneconfig.api.config.v1.Tree
import org.melmevik.oneconfig.api.platform.v1.ModInfo

/**
 * Gives OneConfig trees of known mods a generic, readable card title and keeps the original name as an alias.
 */
object GenericModNames {

    /**
     * Keys must match tree titles exactly, including case, and several keys share one value, so
     * "PolyZoom" and "Zoomify" both show as "Zoom".
     */
    private val NAMES: Map<String, String> = mapOf(
        "PolyBlur" to "Motion Blur",
        "PolySprint" to "Toggle Sprint",
        "PolyCrosshair" to "Custom Crosshair",
        "PolyHitbox" to "Hitboxes",
        "PolyNametag" to "Nametags",
        "PolyTime" to "Time Changer",
        "PolyWeather" to "Weather Changer",
        "PolyZoom" to "Zoom",
        "Zoomify" to "Zoom",
        "Chatting" to "Chat Visuals",
        "ChatTweaks" to "Chat Tweaks",
        "BehindYouV3" to "Snaplook",
        "BehindYou (SnapLook)" to "Snaplook",
        "OverflowAnimations" to "Old Animations",
        "OverflowParticles" to "Particles",
        "EvergreenHUD" to "HUD Elements",
        "Overlay Tweaks" to "Overlays",
        "FOVChanger" to "FOV Changer",
        "ColorSaturation" to "Color Saturation",
        "LambDynamicLights" to "Dynamic Lights",
        "LambdaBetterGrass" to "Better Grass",
        "Blur+" to "GUI Blur",
        "Legacy GUI Blur" to "GUI Blur",
        "ItemPhysic Lite" to "Item Physics",
        "ItemPhysicLite" to "Item Physics",
        "ItemPhysic Lite Config" to "Item Physics",
        "AppleSkin" to "Saturation",
        "WaveyCapes" to "Wavey Capes",
        "LegacyWaveyCapes" to "Wavey Capes",
        "Gamma Utils" to "Fullbright",
        "FullBright" to "Fullbright",
        "wWaypoints" to "Waypoints",
        "Detail Armor Bar" to "Detailed Armor Bar",
        "Detail Armor Bar Reconstructed" to "Detailed Armor Bar",
        "Tipper" to "AutoTip",
        "3d-Skin-Layers" to "3D Skin Layers",
        "Screencapper" to "Screenshots",
        "Custom Block Highlight" to "Block Highlight",
        "DamageTint" to "Damage Tint",
        "Sciophobia" to "Text Shadows",
        "Simple Nick Hider" to "Nick Hider"
    )

    fun initialize() {
        // The listener is added before the sweep so that no tree is missed between the two steps;
        // a tree seen twice just gets the same metadata again.
        ConfigManager.addTreeRegistrationListener { rename(it) }
        ConfigManager.active().trees().forEach { rename(it) }
    }

    internal fun rename(tree: Tree, mods: Set<ModInfo> = ModInfo.loadedMods) {
        val title = tree.title as? String ?: return
        val name = NAMES[title] ?: return

        tree.addMetadata("mod_card_title", name)

        // Aliases already stored in any iterable form are kept, a missing or non-iterable value
        // counts as empty, and distinct stops repeat calls from doubling entries, so "Zoomify"
        // ends with ["Zoomify"].
        val aliases = (tree.getMetadata("aliases") as? Iterable<*>)?.toList().orEmpty()
        tree.addMetadata("aliases", (aliases + title).distinct())

        // Unlike the table lookup this match ignores case, and the first match in the set's
        // iteration order wins.
        val mod = mods.firstOrNull { it.name.equals(title, ignoreCase = true) }
        if (mod != null) {
            tree.addMetadata("mod_card_authors", mod.authors)
            tree.addMetadata("mod_card_credits", mod.credits)
            tree.addMetadata("mod_card_version", mod.version)
            tree.addMetadata("mod_card_description", mod.description)
        }
    }
}
