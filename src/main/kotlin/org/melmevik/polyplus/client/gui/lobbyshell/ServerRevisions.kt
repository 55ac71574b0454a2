package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import java.util.WeakHashMap
import net.minecraft.client.multiplayer.ServerData

/**
 * A revision counter per [ServerData], kept as Compose state so that whatever reads it is
 * updated when the server's data changes.
 */
object ServerRevisions {
    /** One counter per server entry, held weakly. */
    private val states = WeakHashMap<ServerData, MutableIntState>()

    /** The current revision of [data], creating its counter if needed. */
    fun of(data: ServerData): Int = state(data).intValue

    /** Increments the revision of [data]. */
    fun bump(data: ServerData) {
        val state = state(data)
        // Writing intValue is what notifies Compose readers; a new counter starts at 0.
        state.intValue = state.intValue + 1
    }

    /**
     * Held weakly, so a counter goes away once its ServerData is no longer referenced.
     */
    private fun state(data: ServerData) = states.getOrPut(data) { mutableIntStateOf(0) }
}
