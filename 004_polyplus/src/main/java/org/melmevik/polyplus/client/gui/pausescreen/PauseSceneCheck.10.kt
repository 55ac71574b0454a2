package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.lobby.LobbyCapture
import org.melmevik.polyplus.client.lobby.LobbySpotState

/**
 * Muted caption styling keeps footnotes visually below the panel's main text.
 */
@Composable
private fun Footnote(text: String) {
    Text(
        text = text,
        color = OneConfigTheme.current.mutedText,
        style = OneConfigTheme.current.typography.caption,
    )
}

// Shows progress while the spot is surveyed or saved, otherwise the capture and check buttons.
@Composable
private fun Actions(spot: LobbySpotState, shown: LobbySpotState.Done?) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        when (spot) {
            is LobbySpotState.Surveying -> Progress("Looking around this spot", spot.progress)
            is LobbySpotState.Saving -> Progress("Saving this scene", spot.progress)
            else -> Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Surveying and Saving never reach this branch, so only the Waiting state disables
                // both buttons; every other state leaves them clickable.
                val enabled = spot !is LobbySpotState.Waiting

                PanelButton("Capture this spot", enabled, true) { LobbyCapture.captureSpot() }
                // Both labels call checkSpot; the wording follows whether a finished result is
                // shown, not the current spot state.
                PanelButton(if (shown == null) "Check this spot" else "Check again", enabled, false) { LobbyCapture.checkSpot() }
            }
        }
    }
}
