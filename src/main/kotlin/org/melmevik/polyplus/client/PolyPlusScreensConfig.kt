/*
 * Holds the switches that choose whether Gala Client's own settings, world, connecting and Realms
 * screens are used, saved to polyplus-screens.json under the OTHER category. Three more values
 * kept in the same file have no switch of their own, and @JvmStatic gives each field static
 * accessors for Java callers.
 */
package org.melmevik.polyplus.client

import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.annotations.Include
import org.melmevik.oneconfig.api.config.v1.annotations.Switch

object PolyPlusScreensConfig : Config(
    "polyplus-screens.json",
    "Screens (Gala Client)",
    Config.Category.OTHER,
) {
    @JvmStatic
    @Switch(
        title = "Settings",
        description = "Uses Gala Client's settings, controls and resource packs pages.",
        subcategory = "Screens",
    )
    /**
     * Off by default, unlike the other three screen switches.
     */
    var customSettings = false

    @JvmStatic
    @Switch(
        title = "Create and edit world",
        description = "Uses Gala Client's screens for making and editing worlds.",
        subcategory = "Screens",
    )
    var customWorlds = true

    @JvmStatic
    @Switch(
        title = "Connecting",
        description = "Uses Gala Client's screens while joining and leaving servers and worlds.",
        subcategory = "Screens",
    )
    var customConnecting = true

    @JvmStatic
    @Switch(
        title = "Realms",
        description = "Uses Gala Client's Realms screens.",
        subcategory = "Screens",
    )
    var customRealms = true

    @JvmStatic @Include
    var modernOptionsLayout = true

    @JvmStatic @Include
    var onboardingAsked = false

    @JvmStatic @Include
    var vanillaHintShows = 0

    init {
        // Runs from the object's initializer, so it happens once, when the object is first
        // accessed.
        preload()
    }
}
