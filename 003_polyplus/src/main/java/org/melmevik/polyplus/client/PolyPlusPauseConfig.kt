/*
 * Holds the pause screen options as a singleton config stored in polyplus-pause.json: a style
 * dropdown, switches tied to particular styles, a button swap, three widget switches, and two
 * stored widget strings. Its init block first loads stored values. It then runs a one-time import
 * from polyplus.json and polyplus-mainmenu.json, guarded by migratedFromSplitConfigs. Last, it
 * registers hideIf conditions keyed on pauseScreenStyle, so the preview and compact switches
 * follow the chosen style.
 */
package org.melmevik.polyplus.client

import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.annotations.Dropdown
import org.melmevik.oneconfig.api.config.v1.annotations.Include
import org.melmevik.oneconfig.api.config.v1.annotations.Switch
import org.melmevik.polyplus.client.gui.pausescreen.PauseScreenStyle

object PolyPlusPauseConfig : Config("polyplus-pause.json", "Pause Screen (OneClient)", Config.Category.OTHER) {
    /**
     * Marked transient so the logger field is kept out of field-based serialization of the config;
     * it is only handed to loadPolyPlusOptions.
     */
    @Transient
    private val LOGGER = LogManager.getLogger()

    /**
     * Stored flag that makes the split-file import run at most once; because preload runs first in
     * init, a saved true is already loaded when migrateFromSplitConfigs checks it.
     */
    @JvmStatic
    @Include var migratedFromSplitConfigs = false
    private fun migrateFromSplitConfigs() {
        if (migratedFromSplitConfigs) return

        // Reads legacy polyplus.json first, then polyplus-mainmenu.json, each through loadFrom
        // under the pause screen label.
        loadPolyPlusOptions("polyplus.json", "pause screen", LOGGER, this::loadFrom)
        loadPolyPlusOptions("polyplus-mainmenu.json", "pause screen", LOGGER, this::loadFrom)

        // Set and saved only after both imports return, so the next start stops at the guard
        // above.
        migratedFromSplitConfigs = true
        save()
    }

    // widgets
    @JvmStatic
    @Include
    var pauseWidgets = ""

    @JvmStatic
    @Include
    var pauseWidgetPanels = ""

    // styles
    @JvmStatic
    @Dropdown(
        title = "Style",
        description = "Picks how the pause screen looks.",
        subcategory = "Style",
        options = ["Full", "Spotlight", "Compact", "Vanilla"]
    )
    var pauseScreenStyle = PauseScreenStyle.STEP_BACK_FLAT

    @JvmStatic
    @Switch(
        title = "Player preview",
        description = "Shows your player beside the menu.",
        subcategory = "Style"
    )
    var flatPausePlayerPreview = true

    @JvmStatic
    @Switch(
        title = "Player preview",
        description = "Shows your player with Social and Wardrobe beside the menu.",
        subcategory = "Style"
    )
    var vanillaPausePlayerPanel = false

    @JvmStatic
    @Switch(
        title = "Compact buttons",
        description = "Puts the buttons in rows under the menu instead.",
        subcategory = "Style"
    )
    var compactPauseMenuPanel = false

    // buttons
    @JvmStatic
    @Switch(
        title = "Host World button",
        description = "Swaps Open to LAN for Host World.",
        subcategory = "Menu"
    )
    var replacePauseLanButton = true

    // widgets
    @JvmStatic
    @Switch(
        title = "Recording widget",
        description = "Shows recording controls.",
        subcategory = "Widgets"
    )
    var pauseRecordingWidget = true

    @JvmStatic
    @Switch(
        title = "Performance widget",
        description = "Shows performance stats.",
        subcategory = "Widgets"
    )
    var pausePerformanceWidget = true

    @JvmStatic
    @Switch(
        title = "Scene check widget",
        description = "Rates your spot as a lobby backdrop.",
        subcategory = "Widgets"
    )
    var pauseSceneWidget = true

    // runs after all defaults are set, so loaded values are not overwritten
    init {
        preload()
        migrateFromSplitConfigs()
        // With the default STEP_BACK_FLAT style this condition is false while the two VANILLA
        // conditions below are true; choosing VANILLA reverses all three.
        hideIf("flatPausePlayerPreview") { pauseScreenStyle != PauseScreenStyle.STEP_BACK_FLAT }
        hideIf("vanillaPausePlayerPanel") { pauseScreenStyle != PauseScreenStyle.VANILLA }
        hideIf("compactPauseMenuPanel") { pauseScreenStyle != PauseScreenStyle.VANILLA }
        // Links compactPauseMenuPanel to vanillaPausePlayerPanel with the value true, on top of
        // the style condition above.
        addDependency("compactPauseMenuPanel", "vanillaPausePlayerPanel", true)
    }
}
