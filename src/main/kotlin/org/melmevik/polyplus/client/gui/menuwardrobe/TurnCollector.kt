/*
 * Writes each emitted value, shifted down by 180, to LobbyWardrobe.turn, so an emission of 200
 * gives 20.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import kotlinx.coroutines.flow.FlowCollector
import org.melmevik.polyplus.client.lobby.LobbyWardrobe

private object TurnCollector : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        LobbyWardrobe.turn = value - 180f
    }
}
