package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Empty slot content for the page scaffold. */
@Composable
private fun RowScope.LobbyPageScaffoldAction() {
}

/**
 * Like slot B, an empty body emits no UI, so this slot draws nothing.
 */
@Composable
private fun LobbyPageScaffoldSlotA() {
}

@Composable
private fun LobbyPageScaffoldSlotB() {
}
