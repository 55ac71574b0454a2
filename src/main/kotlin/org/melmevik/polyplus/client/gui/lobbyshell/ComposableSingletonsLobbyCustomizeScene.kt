package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Hint explaining how the lobby scene is picked in Follow server mode. */
@Composable
private fun ColumnScope.LobbyCustomizeSceneSection() {
    // The first part ends with a space so the joined hint reads as two sentences.
    PanelHint(
        "In Follow server mode, the lobby shows the scene set for the last server you played. " +
            "Servers on Automatic use your newest capture from there.",
    )
}
