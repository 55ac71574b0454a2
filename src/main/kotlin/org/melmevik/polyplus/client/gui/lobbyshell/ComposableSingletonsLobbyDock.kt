package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/** Image icon shown inside a dock tile. */
@Composable
private fun BoxScope.LobbyDockIcon() {
    // The icon name is fixed, so every tile using this shows the same image.
    LobbyIcon("image-01")
}
