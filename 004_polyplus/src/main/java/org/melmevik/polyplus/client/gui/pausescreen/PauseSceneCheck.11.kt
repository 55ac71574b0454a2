package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.ProgressBar
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
private fun Progress(text: String, progress: Float) {
    // The fixed 28dp height, with the gap centered, keeps every progress entry the same size.
    Column(
        modifier = Modifier.fillMaxWidth().height(28.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives this label all the width the percentage leaves, so a long label is
            // cut with an ellipsis while the percentage stays whole.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                style = OneConfigTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Clamps before scaling so the label stays within 0–100%: 0.456 shows "46%", 1.2 shows
            // "100%" and -0.1 shows "0%". Only the label is clamped; the bar receives the raw
            // value.
            Text(
                text = "${(progress.coerceIn(0f, 1f) * 100).roundToInt()}%",
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.caption.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        ProgressBar(progress)
    }
}

/**
 * The RowScope receiver is needed for weight, so buttons in one row split its width equally.
 */
@Composable
private fun RowScope.PanelButton(text: String, enabled: Boolean, primary: Boolean, onClick: () -> Unit) {
    TextButton(
        text = text,
        onClick = onClick,
        modifier = Modifier.weight(1f),
        style = if (primary) ControlStyle.Primary else ControlStyle.Secondary,
        size = ControlSize.Compact,
        enabled = enabled,
    )
}
