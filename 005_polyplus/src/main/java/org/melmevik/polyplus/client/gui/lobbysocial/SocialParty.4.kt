/*
 * Per-member volume sliders for a party, built in Compose. Each member function reads that
 * player's stored multiplier from a PartyVoiceSettings map, scales it to a percentage and passes
 * it to VolumeRow. VolumeRow draws an optional label, a 0–200 slider and a rounded percent
 * readout.
 */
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
import org.melmevik.design.ui.components.Slider
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.party.PartyVoiceSettings

/**
 * Slider bounds are in percent, with 5-point snapping. Because the stored value is multiplied by
 * 100 when read, 200 here lines up with a stored 2.0.
 */
private const val VOLUME_MIN = 0f

private const val VOLUME_MAX = 200f

private const val VOLUME_STEP = 5f

@Composable
private fun MemberVolume(player: String) {
    // The lookup key is lowercased, and a player with no entry falls back to 1f, which shows as
    // 100%. A stored 0.5 shows as 50.
    val percent = ((PartyVoiceSettings.memberVolumes[player.lowercase()] ?: 1f) * 100f)
    // Keying remember on player keeps the same callback across recompositions until the player
    // changes. The callback forwards the slider's raw percentage.
    val onChange = remember(player) { { p: Float -> memberVolumeChange(player, p) } }

    VolumeRow(percent = percent, onChange = onChange)
}

/**
 * How loud this player's sounds are for you, stored per player.
 */
@Composable
private fun MemberSoundVolume(player: String) {
    val percent = ((PartyVoiceSettings.soundVolumes[player.lowercase()] ?: 1f) * 100f)
    val onChange = remember(player) { { p: Float -> memberSoundVolumeChange(player, p) } }
    // The "Sounds" label sets this row apart from the default "Volume" row.
    VolumeRow(percent = percent, label = "Sounds", onChange = onChange)
}

/** A labelled volume slider (0–200%) backed by a raw percentage. Shared by the per-member sliders. */
@Composable
private fun VolumeRow(
    percent: Float,
    modifier: Modifier = Modifier,
    label: String? = "Volume",
    /**
     * Invoked when the player lets go of the slider.
     */
    onRelease: () -> Unit = {},
    onChange: (Float) -> Unit,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A null label drops the text entirely, so the slider takes that space.
        label?.let { Text(text = it, color = PolyTheme.current.mutedText, style = PolyTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        // The weight makes the slider fill the width left between the label and the readout.
        // Member rows keep the no-op onRelease default.
        Slider(
            percent,
            onChange,
            modifier = Modifier.weight(1f),
            valueRange = VOLUME_MIN..VOLUME_MAX,
            valueStep = VOLUME_STEP,
            onValueChangeFinished = onRelease,
        )
        // The readout rounds to a whole number, so 37.5 shows as 38%.
        Text(text = "${percent.roundToInt()}%", style = PolyTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
