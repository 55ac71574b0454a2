/*
 * Declares the persisted pause screen options as a single OneConfig config object stored in its
 * own JSON file. On first use, init loads the saved values, then runs two one-time migrations,
 * each guarded by its own saved flag. The first copies values from the older polyplus.json and
 * polyplus-mainmenu.json files. The second converts the copied widget settings through
 * WidgetMigration. Last, it registers visibility rules so each style-specific option appears only
 * when the chosen main or focus-loss style can use it.
 */
package org.melmevik.polyplus.client

import kotlin.jvm.Transient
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

/**
 * The pause screen's options.
 */
object PolyPlusPauseConfig : Config(
    "polyplus-pause.json",
    "Pause Screen (OneClient)",
    Config.Category.OTHER,
) {

    /**
     * A JVM transient field whose only use here is to be handed to loadPolyPlusOptions during the
     * split-file migration.
     */
    @Transient
    private val LOGGER: Logger = LogManager.getLogger()

    // Set once the options have been copied out of the old split config files.
    @Include
    @JvmStatic
    var migratedFromSplitConfigs = false

    /**
     * Widget setting text with no UI control; migrateWidgets overwrites it with the output of
     * WidgetMigration.pause.
     */
    @Include
    @JvmStatic
    var pauseWidgets: String = ""

    /**
     * Read only as an input to WidgetMigration.pause in this object; nothing here rewrites it
     * after the copy from polyplus.json.
     */
    @Include
    @JvmStatic
    var pauseWidgetPanels: String = ""

    /**
     * Only written by the copy from polyplus.json here; no code in this object reads it.
     */
    @Include
    @JvmStatic
    var pauseWidgetOrder: String = ""

    @Dropdown(
        title = "Style",
        description = "Picks how the pause screen looks.",
        subcategory = "Style",
        options = ["Full", "Spotlight", "Compact", "Classic", "Vanilla"],
    )
    @JvmStatic
    var pauseScreenStyle: PauseScreenStyle = PauseScreenStyle.STEP_BACK_FLAT

    @Dropdown(
        title = "Unfocused",
        description = "Picks how the pause screen looks when the game pauses because you clicked out of the window.",
        subcategory = "Style",
        options = ["Same as above", "Full", "Spotlight", "Compact", "Classic", "Vanilla"],
    )
    @JvmStatic
    var focusLossPauseStyle: FocusPauseStyle = FocusPauseStyle.SAME

    @Switch(
        title = "Always pan camera",
        description = "Moves the camera to your player when you pause, even with reduced motion on.",
        subcategory = "Style",
    )
    @JvmStatic
    var spotlightCameraPan: Boolean = false

    @Switch(
        title = "Player preview",
        description = "Shows your player beside the menu. In Spotlight, it only shows when the camera can't move to you.",
        subcategory = "Style",
    )
    @JvmStatic
    var flatPausePlayerPreview: Boolean = false

    @Switch(
        title = "Player preview",
        description = "Shows your player with Social and Wardrobe beside the menu.",
        subcategory = "Style",
    )
    @JvmStatic
    var vanillaPausePlayerPanel: Boolean = false

    @Switch(
        title = "Compact buttons",
        description = "Puts the buttons in rows under the menu instead.",
        subcategory = "Style",
    )
    @JvmStatic
    var compactPauseMenuPanel: Boolean = false

    @Switch(
        title = "Vignette",
        description = "Darkens the top and bottom edges behind the menu.",
        subcategory = "Style",
    )
    @JvmStatic
    var pauseVignette: Boolean = true

    @Switch(
        title = "Open animation",
        description = "Fades and slides the menu in when you pause.",
        subcategory = "Style",
    )
    @JvmStatic
    var classicOpenAnimation: Boolean = true

    @Dropdown(
        title = "Widget position",
        description = "Where the widgets sit on the Classic pause screen.",
        subcategory = "Style",
        options = ["Top right", "Bottom left"],
    )
    @JvmStatic
    var classicWidgetCorner: PauseWidgetCorner = PauseWidgetCorner.BOTTOM_LEFT

    @Dropdown(
        title = "Widget position",
        description = "Where the widgets sit on the Compact pause screen.",
        subcategory = "Style",
        options = ["Top right", "Bottom left"],
    )
    @JvmStatic
    var compactWidgetCorner: PauseWidgetCorner = PauseWidgetCorner.TOP_RIGHT

    @Switch(
        title = "Host World button",
        description = "Swaps Open to LAN for Host World.",
        subcategory = "Menu",
    )
    @JvmStatic
    var replacePauseLanButton: Boolean = true

    @Switch(
        title = "Pause media",
        description = "Pauses music or videos on your computer while the pause menu is open, and plays them again when you go back to the game.",
        subcategory = "Menu",
    )
    @JvmStatic
    var pauseMediaInMenu: Boolean = false

    /**
     * Saved toggles with no UI control, passed into WidgetMigration.pause alongside the widget
     * strings.
     */
    @Include @JvmStatic var pauseRecordingWidget: Boolean = true
    @Include @JvmStatic var pausePerformanceWidget: Boolean = true
    @Include @JvmStatic var pauseSceneWidget: Boolean = true

    /**
     * A separate flag from migratedFromSplitConfigs, so the widget conversion runs and saves once
     * on its own, even for users whose split-file copy already happened.
     */
    @Include
    @JvmStatic
    var widgetsMigrated = false

    /**
     * True when either the main style or the focus-loss style is the given style. For example,
     * main STEP_BACK with focus-loss CLASSIC makes uses(CLASSIC) true, so the Classic options stay
     * visible.
     */
    private fun uses(style: PauseScreenStyle): Boolean =
        pauseScreenStyle == style || focusLossPauseStyle.style == style

    /**
     * Treats both STEP_BACK variants as one family for the options that apply to either.
     */
    private fun isStepBack(style: PauseScreenStyle): Boolean =
        style == PauseScreenStyle.STEP_BACK || style == PauseScreenStyle.STEP_BACK_FLAT

    init {
        // Load straight away so the one time copy from the old PolyPlus files has run before anything reads an option.
        preload()
        // The split-file copy must run before the widget migration, so that the widget strings and
        // toggles moved in from polyplus.json are what WidgetMigration.pause reads.
        migrateFromSplitConfigs()
        migrateWidgets()

        // Checks only the main style and only exact STEP_BACK, so a STEP_BACK_FLAT or focus-loss
        // choice does not reveal this switch.
        hideIf("spotlightCameraPan") { pauseScreenStyle != PauseScreenStyle.STEP_BACK }
        hideIf("flatPausePlayerPreview") {
            // Shown when either style is in the STEP_BACK family. For example, main CLASSIC with a
            // focus-loss choice whose style is null falls back to CLASSIC, so the switch stays
            // hidden.
            !isStepBack(pauseScreenStyle) && !isStepBack(focusLossPauseStyle.style ?: pauseScreenStyle)
        }
        hideIf("vanillaPausePlayerPanel") { pauseScreenStyle != PauseScreenStyle.VANILLA }
        hideIf("compactPauseMenuPanel") { pauseScreenStyle != PauseScreenStyle.VANILLA }
        addDependency("compactPauseMenuPanel", "vanillaPausePlayerPanel", true)
        hideIf("pauseVignette") {
            !isStepBack(pauseScreenStyle) && !isStepBack(focusLossPauseStyle.style ?: pauseScreenStyle)
        }
        hideIf("classicOpenAnimation") { !uses(PauseScreenStyle.CLASSIC) }
        hideIf("classicWidgetCorner") { !uses(PauseScreenStyle.CLASSIC) }
        hideIf("compactWidgetCorner") { !uses(PauseScreenStyle.COMPACT) }
        // Hidden whenever SystemMedia.supported() returns false, whatever the chosen style.
        hideIf("pauseMediaInMenu") { !SystemMedia.supported() }
    }

    /** Copies the pause screen options out of the two old PolyPlus files, once. */
    private fun migrateFromSplitConfigs() {
        // The flag is saved below, so later launches skip both file reads.
        if (migratedFromSplitConfigs) return

        // polyplus.json supplies every option except the LAN button.
        loadPolyPlusOptions("polyplus.json", "pause screen", LOGGER) {
            moveValue("pauseScreenStyle", ::pauseScreenStyle)
            moveValue("focusLossPauseStyle", ::focusLossPauseStyle)
            moveValue("spotlightCameraPan", ::spotlightCameraPan)
            moveValue("flatPausePlayerPreview", ::flatPausePlayerPreview)
            moveValue("vanillaPausePlayerPanel", ::vanillaPausePlayerPanel)
            moveValue("compactPauseMenuPanel", ::compactPauseMenuPanel)
            moveValue("pauseVignette", ::pauseVignette)
            moveValue("classicOpenAnimation", ::classicOpenAnimation)
            moveValue("classicWidgetCorner", ::classicWidgetCorner)
            moveValue("compactWidgetCorner", ::compactWidgetCorner)
            moveValue("pauseMediaInMenu", ::pauseMediaInMenu)
            moveValue("pauseWidgets", ::pauseWidgets)
            moveValue("pauseWidgetPanels", ::pauseWidgetPanels)
            moveValue("pauseWidgetOrder", ::pauseWidgetOrder)
            moveValue("pauseRecordingWidget", ::pauseRecordingWidget)
            moveValue("pausePerformanceWidget", ::pausePerformanceWidget)
            moveValue("pauseSceneWidget", ::pauseSceneWidget)
        }
        // This block runs second, so a titleScreenStyle value it moves into pauseScreenStyle
        // replaces one already moved from polyplus.json.
        loadPolyPlusOptions("polyplus-mainmenu.json", "pause screen", LOGGER) {
            moveValue("titleScreenStyle", ::pauseScreenStyle)
            moveValue("replacePauseLanButton", ::replacePauseLanButton)
        }
        // Set only after both loads have run; save() then persists the flag together with the
        // moved values.
        migratedFromSplitConfigs = true
        save()
    }

    /** Runs the old widget settings through WidgetMigration, once. */
    private fun migrateWidgets() {
        if (widgetsMigrated) return
        // Only pauseWidgets is replaced. The panels string and the three toggles stay as they were
        // and keep their saved values.
        pauseWidgets = WidgetMigration.pause(
            pauseWidgets,
            pauseWidgetPanels,
            pauseRecordingWidget,
            pausePerformanceWidget,
            pauseSceneWidget,
        )
        // Saving here records the flag, so the converted string is not fed through WidgetMigration
        // again on the next launch.
        widgetsMigrated = true
        save()
    }
}
