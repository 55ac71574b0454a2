package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

// Draws a single tip row: a coloured marker, the tip text and its gain value.
@Composable
private fun TipRow(tip: Tip) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 6dp circle, centred against the text by the row's alignment.
        Box(
            Modifier
                .size(6.dp)
                .background(OneConfigTheme.current.warning, OneConfigTheme.current.circleShape)
        )

        // Weight 1f gives the tip text all width left over after the marker and gain, so the gain
        // stays pinned to the row's end and long tips wrap here instead.
        Text(
            text = tip.text,
            modifier = Modifier.weight(1f),
            style = OneConfigTheme.current.typography.small
        )

        // The gain never wraps; if too wide, it is cut with an ellipsis.
        Text(
            text = "+" + tip.gain,
            color = OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.caption.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
    }
}
