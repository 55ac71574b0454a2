package org.melmevik.polyplus.client.gui.pausescreen

/** The pause screens PolyPlus builds, plus vanilla, which lets Minecraft draw its own. */
enum class PauseScreenStyle {
    /**
     * openCustomize always opens the editor with this style.
     */
    STEP_BACK_FLAT,

    STEP_BACK,

    COMPACT,

    CLASSIC,

    /** Vanilla's own pause menu, left untouched. */
    VANILLA,
}
