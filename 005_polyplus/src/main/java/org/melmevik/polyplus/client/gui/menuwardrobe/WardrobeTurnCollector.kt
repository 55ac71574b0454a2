/*
 * Feeds each angle from a flow of turn angles into the shared lobby wardrobe state.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import kotlinx.coroutines.flow.FlowCollector
import org.melmevik.polyplus.client.lobby.LobbyWardrobe

/** Stores each emitted turn angle into [LobbyWardrobe.turn], shifted back by 180 degrees. */
internal object WardrobeTurnCollector : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // Each value replaces the last one, so an emitted 200 is stored as 20.
        LobbyWardrobe.turn = value - 180f
    }
}
