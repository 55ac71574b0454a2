/*
 * Stores a wardrobe frame, built from the given size and frame bounds, in LobbyWardrobe.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import org.melmevik.polyplus.client.lobby.LobbyWardrobe

private fun applyWardrobeFrame(width: Float, height: Float, frameStart: Float, frameBottom: Float) {
    LobbyWardrobe.frame = wardrobeFrame(width, height, frameStart, frameBottom)
}
