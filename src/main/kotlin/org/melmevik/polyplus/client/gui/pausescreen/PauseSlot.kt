package org.melmevik.polyplus.client.gui.pausescreen

/**
 * The anchor for a button slot on the pause screen.
 */
enum class PauseSlot {
    /**
     * Declaration order fixes ordinal() and values() order, so reordering changes both.
     */
    RESUME,
    OPTIONS,
    WORLD,
    ADVANCEMENTS,
    STATS,
    QUIT,
    MORE
}
