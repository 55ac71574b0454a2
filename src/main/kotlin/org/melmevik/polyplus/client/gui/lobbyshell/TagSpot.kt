package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf

import org.melmevik.polyplus.client.lobby.LobbyScene

/** Internal — not part of PolyPlus's stable API. */

/**
 * Holds one tag's current label together with an observable long value [at],
 * which starts at [Long.MIN_VALUE].
 */
internal class TagSpot {
    var label: LobbyScene.Label? = null

    /**
     * Writes to this state trigger recomposition; label is a plain var, so changing it alone does
     * not.
     */
    val at: MutableLongState = mutableLongStateOf(Long.MIN_VALUE)
}
