/*
 * The customize panel's subpages: Music (the lobby's track), Capture (scene spots from the pause
 * menu), Opening animation (the reveal) and Widgets, whose column is an instruction hint on top,
 * then the widget list editor.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.lobby.LobbyMusic
import org.melmevik.polyplus.client.lobby.LobbyReveal
import org.melmevik.polyplus.client.lobby.LobbySceneStore
import org.melmevik.polyplus.client.gui.widgets.WidgetListEditor
import org.melmevik.polyplus.client.gui.widgets.WidgetSurface

/** ── Customize lobby ──────────────────────────────────────────────────────── */
@Composable
private fun ColumnScope.LobbyCustomizePage() {
    PanelHint("Turn widgets on and drag to reorder them.")
    // The editor is bound to the lobby surface, so toggling and reordering apply to lobby widgets.
    WidgetListEditor(WidgetSurface.LOBBY)
}

/** The Music page: which track plays in the lobby. */
@Composable
internal fun MusicPage(lobby: LobbyShell, state: CustomizeState) {
    var music by remember { mutableStateOf(PolyPlusLobbyConfig.lobbyMusic) }
    PanelPageColumn {
        PanelSection("Track", divider = false) {
            Segmented(LobbyMusic.entries, music, { picked ->
                music = picked
                PolyPlusLobbyConfig.lobbyMusic = picked
                PolyPlusLobbyConfig.save()
            }, columns = 2)
        }
    }
}

/** The Capture page: whether scene spots are captured from the pause menu. */
@Composable
internal fun CapturePage(lobby: LobbyShell, state: CustomizeState) {
    var capture by remember { mutableStateOf(LobbySceneStore.captureEnabled) }
    PanelPageColumn {
        PanelSection(null, divider = false) {
            PanelToggle("Capture spots", capture, { on ->
                capture = on
                LobbySceneStore.captureEnabled = on
            }, hint = "Capture spots from the pause menu")
        }
    }
}

/** The Opening animation page: how the lobby reveals itself. */
@Composable
internal fun RevealPage(lobby: LobbyShell, state: CustomizeState) {
    var reveal by remember { mutableStateOf(PolyPlusLobbyConfig.lobbyReveal) }
    PanelPageColumn {
        PanelSection("Opening animation", divider = false) {
            Segmented(LobbyReveal.entries, reveal, { picked ->
                reveal = picked
                PolyPlusLobbyConfig.lobbyReveal = picked
                PolyPlusLobbyConfig.save()
            }, columns = 2)
        }
    }
}

/** The Widgets page: the lobby's widgets ([LobbyCustomizePage]). */
@Composable
internal fun WidgetsPage(lobby: LobbyShell, state: CustomizeState) {
    PanelPageColumn { LobbyCustomizePage() }
}
