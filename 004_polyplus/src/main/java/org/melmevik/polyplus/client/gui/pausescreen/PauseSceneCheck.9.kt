package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.lobby.LobbySceneScore

/** A failed check: a warning glyph, its label, and the reason if any. */
@Composable
private fun FailRow(check: LobbySceneScore.Check) {
	// Top alignment keeps the glyph level with the label when a reason adds a second line.
	Row(
		horizontalArrangement = Arrangement.spacedBy(6.dp),
		verticalAlignment = Alignment.Top,
		modifier = Modifier
	) {
		// The fixed 16dp box centres the 13dp glyph, keeping the icon column the same width on
		// every row.
		Box(Modifier.size(16.dp), contentAlignment = Alignment.Center) {
			PauseGlyph(asset("alert-triangle"), socialDangerText, 13.dp)
		}
		// weight(1f) gives the text only the width left after the glyph, so a long label is cut
		// with an ellipsis instead of overflowing the row.
		Column(verticalArrangement = Arrangement.spacedBy(1.dp), modifier = Modifier.weight(1f)) {
			Text(
				text = check.label,
				style = OneConfigTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
				maxLines = 1,
				overflow = TextOverflow.Ellipsis,
				softWrap = false,
			)
			// With no reason, only the label line is shown.
			check.reason?.let {
				Text(it, style = OneConfigTheme.current.typography.caption, color = socialDangerText)
			}
		}
	}
}
