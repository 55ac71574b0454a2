package org.melmevik.polyplus.client.gui

import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.PolyPlusScreensConfig
import org.melmevik.polyplus.client.gui.pausescreen.PauseScreenStyle

/**
 * One vanilla part Polly+ can take over, with its title, description and how to read and write
 * the config toggle behind it.
 */
private enum class ScreenPart(val title: String, val description: String) {
    SETTINGS("Settings", "Options, controls and resource packs"),
    WORLDS("Create and edit world", "Making a new world or changing one"),
    CONNECTING("Connecting", "Joining and leaving servers and worlds"),
    REALMS("Realms", "Browsing and joining your Realms"),
    PAUSE("Pause screen", "The menu you get when you press Escape"),
    LOADING("Loading screen", "What shows while the game starts"),
    ;

    fun read(): Boolean = when (this) {
        SETTINGS -> PolyPlusScreensConfig.customSettings
        WORLDS -> PolyPlusScreensConfig.customWorlds
        CONNECTING -> PolyPlusScreensConfig.customConnecting
        REALMS -> PolyPlusScreensConfig.customRealms
        // The pause style has more values than on and off. Any style other than VANILLA counts as
        // taken over.
        PAUSE -> PolyPlusPauseConfig.pauseScreenStyle != PauseScreenStyle.VANILLA
        LOADING -> PolyPlusConfig.brandedStartup
    }

    /**
     * After write(true), read() is always true for every part, and after write(false) it is always
     * false.
     */
    fun write(ours: Boolean) {
        when (this) {
            SETTINGS -> PolyPlusScreensConfig.customSettings = ours
            WORLDS -> PolyPlusScreensConfig.customWorlds = ours
            CONNECTING -> PolyPlusScreensConfig.customConnecting = ours
            REALMS -> PolyPlusScreensConfig.customRealms = ours
            // Turning on keeps a custom style already chosen, otherwise picks STEP_BACK_FLAT.
            PAUSE -> PolyPlusPauseConfig.pauseScreenStyle = if (!ours) {
                PauseScreenStyle.VANILLA
            } else if (PolyPlusPauseConfig.pauseScreenStyle == PauseScreenStyle.VANILLA) {
                PauseScreenStyle.STEP_BACK_FLAT
            } else {
                PolyPlusPauseConfig.pauseScreenStyle
            }

            LOADING -> PolyPlusConfig.brandedStartup = ours
        }
    }

    companion object {
        /** Parts that get a toggle; Realms is left out. */
        val shown: List<ScreenPart> = entries - REALMS
    }
}
