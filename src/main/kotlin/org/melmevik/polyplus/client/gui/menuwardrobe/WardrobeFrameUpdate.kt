/*
 * Computes a wardrobe frame from the fixed width and height and stores it on the shared lobby
 * wardrobe.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import kotlinx.coroutines.CoroutineScope
import org.melmevik.polyplus.client.lobby.LobbyWardrobe

internal class WardrobeFrameUpdate(
    private val width: Float,
    private val height: Float,
) {
    public suspend operator fun invoke(scope: CoroutineScope) {
        LobbyWardrobe.frame = wardrobeFrame(width, height)
    }
}
