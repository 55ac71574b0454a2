/*
 * On dispose, clears the board event, the lobby advent focus and selection, and the framing panel
 * inset.
 */
package org.melmevik.polyplus.client.gui.events

import androidx.compose.runtime.DisposableEffectResult
import org.melmevik.polyplus.client.lobby.LobbyAdvent
import org.melmevik.polyplus.client.lobby.LobbyFraming

class EventsPageOnDispose : DisposableEffectResult {
    override fun dispose() {
        EventsStage.boardEvent = null
        LobbyAdvent.focused = false
        LobbyAdvent.selected = null
        LobbyFraming.panelInset = 0f
    }
}
