package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/** A small full-width caption in the danger colour, dimmed when secondary. */
@Composable
private fun DangerText(text: String, secondary: Boolean = false) {
    // Secondary captions reuse the danger colour at 80% alpha rather than a separate colour, so
    // both variants keep the same hue.
    Text(
        text,
        modifier = Modifier.fillMaxWidth(),
        color = (if (secondary) socialDangerText.copy(alpha = 0.8f) else socialDangerText),
        style = OneConfigTheme.current.typography.small,
    )
}

/** A small inline busy indicator: a spinner and a caption. */
@Composable
private fun BusyLine(text: String) {
    // Vertical centring keeps the spinner level with the small caption; the 10dp side inset and
    // 8dp gap are fixed.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spinner(color = OneConfigTheme.accent)
        Text(
            text,
            color = OneConfigTheme.current.textColorSecondary,
            style = OneConfigTheme.current.typography.small,
        )
    }
}
