package org.melmevik.polyplus.client

import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.annotations.Include

/**
 * The main menu's settings, saved to polyplus-mainmenu.json.
 */
object PolyPlusMainMenuConfig : Config(
    "polyplus-mainmenu.json",
    "Main Menu (Gala Client)",
    Config.Category.OTHER,
) {
    /** Publication time of the newest news post the player has seen. */
    @JvmStatic @Include
    var lastSeenNewsMillis = 0L

    init {
        preload()
    }
}
