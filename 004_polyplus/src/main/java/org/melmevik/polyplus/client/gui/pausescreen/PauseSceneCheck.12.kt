/*
 * Renders a fixed-width scene check panel from a lobby spot state. It holds on to the latest Done
 * state, so later non-Done states keep the previous result on screen. While that held result
 * carries a requested id, the panel shows a loading state and the result below the header is
 * dimmed.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.lobby.LobbySpotState

@Composable
private fun ScenePanel(spot: LobbySpotState) {
    // keep the last good score on screen while a refresh is in flight, dimmed
    var held by remember { mutableStateOf<LobbySpotState.Done?>(null) }
    (spot as? LobbySpotState.Done)?.let { held = it }
    val shown = held
    // Parsing reruns only when the report changes, not on every recomposition.
    val verdict = remember(shown?.report) { shown?.report?.let(Verdict::read) }
    // A non-null requestedId on the held result marks it as waiting for a newer check.
    val stale = shown?.requestedId != null

    SurfaceContainer(
        modifier = Modifier.width(SCENE_WIDTH.dp),
        clip = true,
    ) {
        PanelContent(
            modifier = Modifier.animatePresence(shown != null) { Modifier.height(SCENE_HEIGHT.dp) },
            title = "Scene Check",
            state = if (stale) PanelState.Loading else PanelState.Idle,
            loadingLabel = "Checking scene...",
        ) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Header(shown, verdict)

                if (shown != null) {
                    Column(
                        modifier = Modifier.graphicsLayer { alpha = if (stale) 0.55f else 1f },
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The categories section is skipped when the report has no breakdown.
                        shown.report.breakdown?.let { Categories(it) }
                        Requirements(shown)
                    }
                }
            }
        }
    }
}
