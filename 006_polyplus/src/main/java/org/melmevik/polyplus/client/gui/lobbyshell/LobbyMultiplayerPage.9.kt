package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialDangerText

private val REALM_MOTD_HEIGHT = 38.dp

@Composable
private fun RealmText(realm: RealmEntry, pinned: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight without fill lets a long name shrink and end in an ellipsis, so the pinned
            // mark stays right after it instead of being pushed out of the row.
            Text(realm.name, modifier = Modifier.weight(1f, fill = false), style = OneConfigTheme.current.typography.heading.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            if (pinned) PinnedMark()
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            RealmStatusBadge(realm)
            // A problem line wins over the detail line, and reads as a danger warning.
            val warning = realm.warning
            // Reading warning once into a local lets the text and its colour both follow the same
            // value.
            val line = warning ?: realm.detail
            val color = if (warning != null) socialDangerText else OneConfigTheme.current.mutedText
            Text(line, color = color, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        }
        // Reserve room for a two-line description so every realm row is the same height.
        Box(modifier = Modifier.fillMaxWidth().height(REALM_MOTD_HEIGHT), contentAlignment = Alignment.TopStart) {
            // A longer description is cut at two lines; a short or empty one still takes the full
            // reserved height, top-aligned.
            Text(realm.motd, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
