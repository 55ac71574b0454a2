package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.DisposableEffectResult

import org.melmevik.polyplus.client.party.PlayTogether

/** Unhooks [PlayTogether.joinServer] again once this screen leaves the composition. */
internal class JoinServerDisposable(private val join: Function2<*, *, *>?) : DisposableEffectResult {
    override fun dispose() {
        // Identity check, so a hook installed by a newer screen is left in place.
        if (PlayTogether.joinServer === join) PlayTogether.joinServer = null
    }
}
