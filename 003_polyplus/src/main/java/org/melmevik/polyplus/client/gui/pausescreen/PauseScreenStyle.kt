package org.melmevik.polyplus.client.gui.pausescreen

/**
 * How the pause screen is presented.
 */
enum class PauseScreenStyle {
    STEP_BACK_FLAT,
    STEP_BACK,
    COMPACT,
    /**
     * With this style, PauseRouter.replace keeps the game's own pause screen.
     */
    VANILLA,
}
