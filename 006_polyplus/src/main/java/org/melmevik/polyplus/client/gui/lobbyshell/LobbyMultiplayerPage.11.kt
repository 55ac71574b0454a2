package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.minecraft.client.multiplayer.ServerData
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

// Lays out a server's shown name, its pinned mark, its incompatible tag, its player tooltip and its MOTD.
@Composable
private fun ServerText(entry: ServerEntry, revision: Int, pinned: Boolean) {
    val data = entry.data
    ServerRevisions.of(data)
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A weight with fill = false caps the name at the space left after the pinned mark
            // without stretching it, so a long name ends in an ellipsis while the mark stays
            // visible.
            Text(getShownName(data), modifier = Modifier.weight(1f, fill = false),
                style = OneConfigTheme.current.typography.heading.copy(fontWeight = FontWeight.Medium),
                maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            if (pinned) PinnedMark()
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Kotlin's uppercase() ignores the device locale, so the tag reads the same
            // everywhere.
            if (data.state() == ServerData.State.INCOMPATIBLE) DangerTag("Incompatible".uppercase())
            // The same capped weight lets the player text shrink and keeps the incompatible tag at
            // full width.
            PlayerSampleTooltip(data, modifier = Modifier.weight(1f, fill = false)) { Text(getPlayersTooltip(data)) }
        }
        MotdText(entry, revision, reserve = true)
    }
}
