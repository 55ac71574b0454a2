package org.melmevik.polyplus.client.gui.menuwardrobe

import kotlinx.coroutines.flow.FlowCollector
import org.melmevik.polyplus.client.lobby.LobbyWardrobe

/**
 * An emitted 180 stores a turn of 0, and 0 stores -180.
 */
internal object WardrobeTurnCollector : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // Collected values are offset by half a turn.
        LobbyWardrobe.turn = value - 180f
    }
}
