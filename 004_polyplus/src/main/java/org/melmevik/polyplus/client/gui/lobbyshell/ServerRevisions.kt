package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import org.melmevik.polyplus.client.lobby.LobbyServerData
import java.util.WeakHashMap

/**
 * Per-server revision counters held as Compose state, so readers recompose when one is bumped.
 */
object ServerRevisions {
    /**
     * Weak keys let server data be collected without this map holding it.
     */
    private val states = WeakHashMap<LobbyServerData, MutableIntState>()

    fun of(data: LobbyServerData): Int = state(data).intValue

    fun bump(data: LobbyServerData) {
        val state = state(data)
        state.intValue += 1
    }

    /**
     * The first read or bump creates the counter at 0.
     */
    private fun state(data: LobbyServerData): MutableIntState = states.getOrPut(data) { mutableIntStateOf(0) }
}
