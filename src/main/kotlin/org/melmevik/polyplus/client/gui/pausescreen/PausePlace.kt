package org.melmevik.polyplus.client.gui.pausescreen

/**
 * Text describing the current world on the pause screen.
 */
class PausePlace(
    /** The small line above the title. */
    val eyebrow: String,
    /** The main title. */
    val title: String,
    /** The small line below the title. */
    val detail: String,
)
