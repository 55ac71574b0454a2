package org.melmevik.polyplus.client.gui.pausescreen

/**
 * The look for the pause menu when it is in focus mode.
 *
 * [SAME] carries no style of its own (null); every other value maps to a
 * [PauseScreenStyle].
 */
enum class FocusPauseStyle(val style: PauseScreenStyle?) {
    SAME(null),
    /**
     * Each constant after SAME maps to the PauseScreenStyle of the same name.
     */
    STEP_BACK_FLAT(PauseScreenStyle.STEP_BACK_FLAT),
    STEP_BACK(PauseScreenStyle.STEP_BACK),
    COMPACT(PauseScreenStyle.COMPACT),
    CLASSIC(PauseScreenStyle.CLASSIC),
    VANILLA(PauseScreenStyle.VANILLA),
}
