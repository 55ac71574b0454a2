/*
 * Builds the lobby customization page in a column: an instruction hint on top, then the widget
 * list editor.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.melmevik.polyplus.client.gui.widgets.WidgetListEditor
import org.melmevik.polyplus.client.gui.widgets.WidgetSurface

/** ── Customize lobby ──────────────────────────────────────────────────────── */
@Composable
private fun ColumnScope.LobbyCustomizePage() {
    PanelHint("Turn widgets on and drag to reorder them.")
    // The editor is bound to the lobby surface, so toggling and reordering apply to lobby widgets.
    WidgetListEditor(WidgetSurface.LOBBY)
}
