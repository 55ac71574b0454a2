package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Static mini-identity tag (frosted, non-interactive). */
@Composable
private fun AvatarTagCard(
    where: String,
    modifier: Modifier,
) {
    // The padding comes after pauseGlass, so the glass covers the full tag and only the text is
    // inset.
    Column(
        modifier = modifier
        .pauseGlass(8.dp)
        .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Centred vertically because the name and the "You" label use different text sizes.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Single line with ellipsis, so a long player name is cut off instead of wrapping and
            // growing the tag.
            Text(text = ClientPlatform.localPlayerName(), style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(text = "You", color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(text = where, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
