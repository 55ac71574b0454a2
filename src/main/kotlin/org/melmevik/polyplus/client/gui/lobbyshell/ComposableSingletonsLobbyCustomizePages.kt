package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.melmevik.polyplus.client.gui.widgets.WidgetListEditor
import org.melmevik.polyplus.client.gui.widgets.WidgetSurface

/** The lobby widgets page: a hint and the widget list editor. */
@Composable
private fun ColumnScope.LobbyCustomizePagesContent() {
    PanelHint("Turn widgets on and drag to reorder them.")
    // Passing WidgetSurface.LOBBY scopes this editor to the lobby widget list.
    WidgetListEditor(WidgetSurface.LOBBY)
}
