package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import org.melmevik.polyplus.client.gui.OnboardingSlider
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.mutedText

// A labelled slider row with a percentage readout; the slider maps 0..200 percent onto 0..1.
@Composable
private fun VolumeRow(
    percent: Float,
    modifier: Modifier = Modifier,
    label: String? = "Volume",
    sliderWidth: Float = 130f,
    onRelease: () -> Unit = {},
    onChange: (Float) -> Unit
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null label drops the text entirely.
        if (label != null) Label(label, 12.sp, color = mutedText)
        // The slider takes whatever width is left between the label and the readout.
        Box(Modifier.weight(1f)) {
            // Reported values are rounded to whole percents, so a slider position of 0.537 gives
            // 107.4 and is passed on as 107.
            OnboardingSlider(
                percent / 200f,
                sliderWidth,
                15.dp,
                5.dp,
                onValueChanged = { onChange((it * 200f).roundToInt().toFloat()) },
                onSliderReleased = onRelease
            )
        }
        Label("${percent.roundToInt()}%", 12.sp)
    }
}
