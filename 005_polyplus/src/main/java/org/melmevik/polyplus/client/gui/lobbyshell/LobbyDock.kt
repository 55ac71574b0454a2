/*
 * Draws a dock tile's icon in a box using one fixed lobby icon.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

@Composable
private fun BoxScope.DockTileIcon() = LobbyIcon("image-01")
