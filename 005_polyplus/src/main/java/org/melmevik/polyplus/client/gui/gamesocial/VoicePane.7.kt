/*
 * Builds pieces of the party voice settings screen in Compose: a switch row for reading out voice
 * joins, an input level meter with an optional threshold marker, and a helper that gives row
 * content a fixed control width. Plain helper functions pass device and voice mode choices on to
 * PartyVoiceSettings and PartyRepository, and turn devices and input modes into display labels.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import org.melmevik.design.ui.components.ProgressBar
import org.melmevik.design.ui.components.Switch
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import org.melmevik.polyplus.client.party.PartyAudio
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoiceSettings
import org.melmevik.polyplus.client.party.VoiceInputMode

@Composable
private fun ColumnScope.voiceOptionsRow(row: Dp, announce: MutableState<Boolean>) {
    SettingRow(
        "Read out voice joins", row,
    ) {
        Switch(
            voiceOptionsAnnounced(announce),
            remember { { v -> onAnnounceChanged(announce, v) } },
        )
    }
}
@Composable
private fun BoxWithConstraintsScope.levelMeterContent(position: Float, open: Boolean, threshold: Float?) {
    // Default bar colour while the mic is open, muted text colour otherwise
    ProgressBar(
        position, Modifier.fillMaxWidth(),
        color = if (open) Color.Unspecified else PolyTheme.current.mutedText, height = MeterHeight,
    )
    // A marker line at the gate threshold
    if (threshold != null) {
        Box(
            Modifier.offset(x = (maxWidth * threshold - 1.dp).coerceAtLeast(0.dp))
                .width(2.dp).height(MeterHeight + 6.dp).background(PolyTheme.current.textColor),
        )
    }
}
