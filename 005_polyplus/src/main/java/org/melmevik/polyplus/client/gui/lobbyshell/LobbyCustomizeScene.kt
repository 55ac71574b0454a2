/*
 * Shows a single hint in a column explaining how the lobby scene is chosen in Follow server mode.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
private fun ColumnScope.LobbyCustomizeScene() {
    PanelHint(
        "In Follow server mode, the lobby shows the scene set for the last " +
            "server you played. Servers on Automatic use your newest capture from there.",
    )
}
