package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/** Dock tile icon. */
private val dockTileIcon: @Composable BoxScope.() -> Unit = {
    LobbyIcon("image-01")
}
