package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.gui.OnboardingSlider
import org.melmevik.polyplus.client.gui.mutedText

// The MusicVolume composable: a row holding a volume label, a slider bound to the lobby music
// volume and the current percentage.
@Composable
private fun MusicVolume() {
    // Read from the config only when this enters composition; later config changes are not picked
    // up while it stays shown.
    var percent by remember { mutableStateOf(PolyPlusLobbyConfig.lobbyMusicVolume) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label("Volume", 12.sp, color = mutedText)
        // Weight 1 gives the slider whatever width the two labels leave.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            OnboardingSlider(
                value = percent / 100f,
                max = 150f,
                trackWidth = 15.dp,
                trackHeight = 5.dp,
                sliderKey = "Lobby music volume",
                progressText = "${percent.roundToInt()}%",
                onSave = PolyPlusLobbyConfig::save,
                onChange = { progress -> percent = progress },
            )
        }
        // Rounded to a whole number for display, so 87.5 shows as 88%.
        Label("${percent.roundToInt()}%", 12.sp)
    }
}
