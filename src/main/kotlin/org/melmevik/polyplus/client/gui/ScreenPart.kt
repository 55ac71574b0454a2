package org.melmevik.polyplus.client.gui

import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.PolyPlusScreensConfig
import org.melmevik.polyplus.client.gui.pausescreen.PauseScreenStyle

/** A vanilla screen we can give our own look: a title, a description, and the
 *  player's setting for whether our version of it is used. */
enum class ScreenPart(val title: String, val description: String) {
    SETTINGS("Settings", "Options, controls and resource packs"),
    WORLDS("Create and edit world", "Making a new world or changing one"),
    CONNECTING("Connecting", "Joining and leaving servers and worlds"),
    REALMS("Realms", "Browsing and joining your Realms"),
    PAUSE("Pause screen", "The menu you get when you press Escape"),
    LOADING("Loading screen", "What shows while the game starts"),
    ;

    /**
     * Both whens list every entry with no else, so a new entry must be handled in read and write
     * before this compiles.
     */
    fun read(): Boolean = when (this) {
        SETTINGS -> PolyPlusScreensConfig.customSettings
        WORLDS -> PolyPlusScreensConfig.customWorlds
        CONNECTING -> PolyPlusScreensConfig.customConnecting
        REALMS -> PolyPlusScreensConfig.customRealms
        // The pause screen has no on/off flag: any style other than VANILLA counts as ours.
        PAUSE -> PolyPlusPauseConfig.pauseScreenStyle != PauseScreenStyle.VANILLA
        LOADING -> PolyPlusConfig.brandedStartup
    }

    /**
     * Writing a value and then calling read gives that value back for every entry.
     */
    fun write(ours: Boolean) {
        when (this) {
            SETTINGS -> PolyPlusScreensConfig.customSettings = ours
            WORLDS -> PolyPlusScreensConfig.customWorlds = ours
            CONNECTING -> PolyPlusScreensConfig.customConnecting = ours
            REALMS -> PolyPlusScreensConfig.customRealms = ours
            PAUSE -> {
                val style = PolyPlusPauseConfig.pauseScreenStyle
                // Turning ours off sends the pause screen back to vanilla. Turned on, it
                // keeps the current style, or falls to STEP_BACK_FLAT if that was vanilla.
                PolyPlusPauseConfig.pauseScreenStyle =
                    if (!ours) PauseScreenStyle.VANILLA
                    else if (style == PauseScreenStyle.VANILLA) PauseScreenStyle.STEP_BACK_FLAT
                    else style
            }
            LOADING -> PolyPlusConfig.brandedStartup = ours
        }
    }

    companion object {
        /**
         * Every entry in declaration order, so a new entry is listed too.
         */
        val shown: List<ScreenPart> = entries
    }
}
