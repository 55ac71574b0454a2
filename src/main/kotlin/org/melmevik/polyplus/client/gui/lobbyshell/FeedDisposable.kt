package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.DisposableEffectResult

import org.melmevik.polyplus.client.lobby.LobbyGlass

/** Detaches the feed's glass and resets the lobby glass page frost and chrome. */
internal class FeedDisposable(private val feed: LobbyFeed) : DisposableEffectResult {

    override fun dispose() {
        feed.glass = null
        // These resets are global on LobbyGlass, so every reader sees zero after disposal.
        LobbyGlass.pageFrost = 0.0f
        LobbyGlass.chrome = 0.0f
    }
}
