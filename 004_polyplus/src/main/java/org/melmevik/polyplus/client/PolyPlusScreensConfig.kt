/*
 * Holds the saved screen toggles, stored in "polyplus-screens.json" under the OTHER category.
 * Properties marked Switch show as switches in the "Screens" subcategory, while the ones marked
 * Include are saved without a switch. JvmStatic gives Java callers static accessors, so no
 * instance lookup is needed.
 */
package org.melmevik.polyplus.client

import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.annotations.Include
import org.melmevik.oneconfig.api.config.v1.annotations.Switch

object PolyPlusScreensConfig : Config(
    "polyplus-screens.json",
    "Screens (OneClient)",
    Category.OTHER,
) {
    @Switch(
        title = "Settings",
        description = "Uses OneClient's settings, controls and resource packs pages.",
        subcategory = "Screens",
    )
    @JvmStatic
    var customSettings: Boolean = false

    @Switch(
        title = "Create and edit world",
        description = "Uses OneClient's screens for making and editing worlds.",
        subcategory = "Screens",
    )
    @JvmStatic
    var customWorlds: Boolean = true

    @Switch(
        title = "Connecting",
        description = "Uses OneClient's screens while joining and leaving servers and worlds.",
        subcategory = "Screens",
    )
    @JvmStatic
    var customConnecting: Boolean = true

    // saved, but kept out of the settings gui.
    @Include
    @JvmStatic
    var customRealms: Boolean = true

    @Switch(
        title = "Modern Options layout",
        description = "Lays out the vanilla Options screen like newer versions do. Turn it off to keep it centered like 1.8.9.",
        subcategory = "Screens",
    )
    @JvmStatic
    var modernOptionsLayout: Boolean = true

    /**
     * Saved like customRealms but with no switch, and it starts false until set.
     */
    @Include
    @JvmStatic
    var onboardingAsked: Boolean = false

    // how many times the vanilla hint has been shown.
    @Include
    @JvmStatic
    var vanillaHintShows: Int = 0

    /**
     * This runs on first access of the object, so preload() happens before any property is read.
     */
    init {
        preload()
    }
}
