package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.melmevik.oneconfig.api.ui.v1.components.Slider
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.UiSound
import org.melmevik.oneconfig.api.ui.v1.components.playUiSound
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.party.PartyVoiceSettings

/**
 * Slider row for one party member's voice volume.
 */
@Composable
private fun MemberVolume(player: String) {
    // Stored volumes are factors (1 = 100%); a player without one plays at full volume.
    val volume = PartyVoiceSettings.memberVolumes[player.lowercase()] ?: 1f
    // Keyed on player, so the same callback survives recompositions and is only replaced when the
    // row shows someone else.
    val onChange = remember(player) { { raw: Float ->
        val next = (raw / 100f).coerceIn(0f, 2f)
        PartyVoiceSettings.setMemberVolume(player, next)
    } }
    // Converts the stored factor back to percent, so 0.5 shows as 50.
    VolumeRow(volume * 100f, onChange = onChange)
}

/**
 * Compact volume slider.
 *
 * @param label leading caption, omitted when `null`
 * @param onRelease fires when the user lets go of the slider
 */
@Composable
private fun VolumeRow(
    percent: Float,
    modifier: Modifier = Modifier,
    label: String? = "Volume",
    onRelease: () -> Unit = {},
    onChange: (Float) -> Unit,
) {
    // Runs onRelease, then plays a click.
    val release = remember(onRelease) { {
        onRelease()
        playUiSound(UiSound.Click)
    } }
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        if (label != null) {
            Text(label, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Slider(
            value = percent,
            onValueChange = onChange,
            modifier = Modifier.weight(1f),
            valueRange = 0f..200f,
            steps = 5f,
            onValueChangeFinished = release,
        )
        // Rounds for display only, so 99.6 shows as "100%".
        Text("${percent.roundToInt()}%", style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
