package org.melmevik.polyplus.client.gui

/**
 * The main-menu background choices.
 */
enum class MainMenuBackground {
    DEFAULT,
    PANORAMA,
}
