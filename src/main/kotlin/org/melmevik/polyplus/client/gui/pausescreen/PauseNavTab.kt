/*
 * Lists the three pause-screen navigation tabs, in the declaration order Game, Wardrobe, Social.
 */
package org.melmevik.polyplus.client.gui.pausescreen

internal enum class PauseNavTab {
    Game, Wardrobe, Social
}
