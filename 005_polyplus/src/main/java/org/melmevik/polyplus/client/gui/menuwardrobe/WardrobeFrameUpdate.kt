/*
 * Recomputes the wardrobe frame from the menu size and drawer target, and stores it in shared
 * lobby state.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import org.melmevik.polyplus.client.lobby.LobbyWardrobe

/** Publishes the menu's frame ([wardrobeFrame]) into [LobbyWardrobe.frame]. */
internal fun updateWardrobeFrame(width: Float, height: Float, drawerTarget: Float) {
    LobbyWardrobe.frame = wardrobeFrame(width, height, drawerTarget)
}
