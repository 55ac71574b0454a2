/*
 * Holds the pause screen settings as one persisted config object stored in polyplus-pause.json:
 * layout style, widgets, menu buttons and media pausing. The init block runs in a fixed order. It
 * loads the saved values, imports once from the two older config files, rewrites the widget layout
 * once into pauseWidgets, then registers visibility rules. Under those rules, a style-specific
 * option appears only when the main style, or the style used on focus loss, matches it. Both
 * migrations finish with a save, so their done flags persist and later launches skip them.
 */
package org.melmevik.polyplus.client

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.annotations.Dropdown
import org.melmevik.oneconfig.api.config.v1.annotations.Include
import org.melmevik.oneconfig.api.config.v1.annotations.Switch
import org.melmevik.polyplus.client.gui.pausescreen.FocusPauseStyle
import org.melmevik.polyplus.client.gui.pausescreen.PauseScreenStyle
import org.melmevik.polyplus.client.gui.pausescreen.PauseWidgetCorner
import org.melmevik.polyplus.client.gui.widgets.WidgetMigration
import org.melmevik.polyplus.client.media.SystemMedia

object PolyPlusPauseConfig : Config("polyplus-pause.json", "Pause Screen (Gala Client)", Config.Category.OTHER) {
    @Transient
    private val LOGGER: Logger = LogManager.getLogger()

    /**
     * Guards the import from polyplus.json and polyplus-mainmenu.json; once it is stored as true,
     * neither file is read again.
     */
    @Include
    @JvmStatic
    var migratedFromSplitConfigs: Boolean = false

    /**
     * These three strings are stored without a control. pauseWidgets is the only one rewritten
     * here, by migrateWidgets.
     */
    @Include
    @JvmStatic
    var pauseWidgets: String = ""

    @Include
    @JvmStatic
    var pauseWidgetPanels: String = ""

    @Include
    @JvmStatic
    var pauseWidgetOrder: String = ""

    @Dropdown(
        title = "Style",
        description = "Picks how the pause screen looks.",
        subcategory = "Style",
        options = ["Full", "Spotlight", "Compact", "Classic", "Vanilla"]
    )
    @JvmStatic
    var pauseScreenStyle: PauseScreenStyle = PauseScreenStyle.STEP_BACK_FLAT

    @Dropdown(
        title = "Unfocused",
        description = "Picks how the pause screen looks when the game pauses because you clicked out of the window.",
        subcategory = "Style",
        options = ["Same as above", "Full", "Spotlight", "Compact", "Classic", "Vanilla"]
    )
    @JvmStatic
    var focusLossPauseStyle: FocusPauseStyle = FocusPauseStyle.SAME

    @Switch(
        title = "Always pan camera",
        description = "Moves the camera to your player when you pause, even with reduced motion on.",
        subcategory = "Style"
    )
    @JvmStatic
    var spotlightCameraPan: Boolean = false

    @Switch(
        title = "Player preview",
        description = "Shows your player beside the menu.",
        subcategory = "Style"
    )
    @JvmStatic
    var flatPausePlayerPreview: Boolean = true

    /**
     * Shares its title with flatPausePlayerPreview. The hideIf rules show at most one of the two:
     * that one needs the VANILLA style, while the other needs STEP_BACK_FLAT.
     */
    @Switch(
        title = "Player preview",
        description = "Shows your player with Social and Wardrobe beside the menu.",
        subcategory = "Style"
    )
    @JvmStatic
    var vanillaPausePlayerPanel: Boolean = false

    @Switch(
        title = "Compact buttons",
        description = "Puts the buttons in rows under the menu instead.",
        subcategory = "Style"
    )
    @JvmStatic
    var compactPauseMenuPanel: Boolean = false

    @Switch(
        title = "Vignette",
        description = "Darkens the top and bottom edges behind the menu.",
        subcategory = "Style"
    )
    @JvmStatic
    var pauseVignette: Boolean = true

    @Switch(
        title = "Open animation",
        description = "Fades and slides the menu in when you pause.",
        subcategory = "Style"
    )
    @JvmStatic
    var classicOpenAnimation: Boolean = true

    @Dropdown(
        title = "Widget position",
        description = "Where the widgets sit on the Classic pause screen.",
        subcategory = "Style",
        options = ["Top right", "Bottom left"]
    )
    @JvmStatic
    var classicWidgetCorner: PauseWidgetCorner = PauseWidgetCorner.BOTTOM_LEFT

    @Dropdown(
        title = "Widget position",
        description = "Where the widgets sit on the Compact pause screen.",
        subcategory = "Style",
        options = ["Top right", "Bottom left"]
    )
    @JvmStatic
    var compactWidgetCorner: PauseWidgetCorner = PauseWidgetCorner.TOP_RIGHT

    @Switch(
        title = "Host World button",
        description = "Swaps Open to LAN for Host World.",
        subcategory = "Menu"
    )
    @JvmStatic
    var replacePauseLanButton: Boolean = true

    @Switch(
        title = "Pause media",
        description = "Pauses music or videos on your computer while the pause menu is open, and plays them again when you go back to the game.",
        subcategory = "Menu"
    )
    @JvmStatic
    var pauseMediaInMenu: Boolean = false

    /**
     * These three flags are stored without a control and are read only as inputs to the one-time
     * widget migration.
     */
    @Include
    @JvmStatic
    var pauseRecordingWidget: Boolean = true

    @Include
    @JvmStatic
    var pausePerformanceWidget: Boolean = true

    @Include
    @JvmStatic
    var pauseSceneWidget: Boolean = true

    /**
     * Separate from migratedFromSplitConfigs so the widget rewrite still runs on installs that
     * already completed the split-config import.
     */
    @Include
    @JvmStatic
    var widgetsMigrated: Boolean = false

    /**
     * The legacy import runs before migrateWidgets so the widget rewrite sees any values it
     * brought in. The hideIf lambdas read the fields each time they are evaluated, so changing a
     * style updates which options are visible.
     */
    init {
        preload()
        migrateFromSplitConfigs()
        migrateWidgets()
        hideIf("spotlightCameraPan") { pauseScreenStyle != PauseScreenStyle.STEP_BACK }
        hideIf("flatPausePlayerPreview") { pauseScreenStyle != PauseScreenStyle.STEP_BACK_FLAT }
        hideIf("vanillaPausePlayerPanel") { pauseScreenStyle != PauseScreenStyle.VANILLA }
        hideIf("compactPauseMenuPanel") { pauseScreenStyle != PauseScreenStyle.VANILLA }
        // Besides being hidden outside VANILLA, the compact buttons option is made dependent on
        // vanillaPausePlayerPanel.
        addDependency("compactPauseMenuPanel", "vanillaPausePlayerPanel", true)
        // Visible if either style in use is STEP_BACK or STEP_BACK_FLAT. When
        // focusLossPauseStyle.style is null, the main style stands in. For example, CLASSIC with a
        // null focus style checks CLASSIC twice and hides the option, while CLASSIC with a
        // STEP_BACK focus style shows it.
        hideIf("pauseVignette") {
            !isStepBack(pauseScreenStyle) && !isStepBack(focusLossPauseStyle.style ?: pauseScreenStyle)
        }
        // uses() also counts the focus-loss style, so CLASSIC options stay visible when CLASSIC is
        // chosen only for focus loss.
        hideIf("classicOpenAnimation") {
            !uses(PauseScreenStyle.CLASSIC)
        }
        hideIf("classicWidgetCorner") {
            !uses(PauseScreenStyle.CLASSIC)
        }
        hideIf("compactWidgetCorner") {
            !uses(PauseScreenStyle.COMPACT)
        }
        hideIf("pauseMediaInMenu") { !SystemMedia.supported() }
    }

    /**
     * A null focusLossPauseStyle.style never equals a concrete style here, so in that case only
     * the main style can match.
     */
    private fun uses(style: PauseScreenStyle): Boolean =
        pauseScreenStyle == style || focusLossPauseStyle.style == style

    private fun isStepBack(style: PauseScreenStyle): Boolean =
        style == PauseScreenStyle.STEP_BACK || style == PauseScreenStyle.STEP_BACK_FLAT

    private fun migrateFromSplitConfigs() {
        if (migratedFromSplitConfigs) return
        // The two files are loaded in turn. Where both set the same field, the value from
        // polyplus-mainmenu.json is applied last and wins.
        loadPolyPlusOptions("polyplus.json", "pause screen", LOGGER) { legacy -> loadFrom(legacy) }
        loadPolyPlusOptions("polyplus-mainmenu.json", "pause screen", LOGGER) { legacy -> loadFrom(legacy) }
        migratedFromSplitConfigs = true
        save()
    }

    private fun migrateWidgets() {
        if (widgetsMigrated) return
        // Combines the current pauseWidgets and pauseWidgetPanels strings with the three older
        // visibility flags into a new pauseWidgets value. The input strings and flags are left
        // unchanged.
        pauseWidgets = WidgetMigration.pause(
            pauseWidgets, pauseWidgetPanels,
            pauseRecordingWidget, pausePerformanceWidget, pauseSceneWidget
        )
        widgetsMigrated = true
        save()
    }
}
