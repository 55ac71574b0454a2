package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import net.minecraft.client.multiplayer.ServerData
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialDangerText

/**
 * Responsive realm grid: sizes the column count from the available width. Rows are padded with
 * weighted spacers so the last row keeps stable cards instead of stretching.
 */
@Composable
private fun realmCardGridContent(realms: List<RealmEntry>, lobby: LobbyShell, scope: BoxWithConstraintsScope) {
    val gap = PageGrid.gap
    // n cards fit when n*min + (n-1)*gap <= width, so the gap is added to both sides: width 500,
    // min 160, gap 10 gives 510/170 = 3 columns.
    val columns = ((scope.maxWidth + gap) / (SERVER_CARD_MIN_WIDTH + gap))
        .toInt()
        .coerceAtLeast(1)
    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        // coerceAtLeast(1) keeps chunked from getting zero, which throws, when the width is below
        // one card.
        realms.chunked(columns).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap)) {
                // Keying by realm keeps each card's state with its realm when the column count
                // changes.
                row.forEach { realm ->
                    key(realm.key) { RealmCard(lobby, realm, Modifier.weight(1f)) }
                }
                // Full rows add no spacers.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

// Single-line server meta text, shown in the danger colour when the server is marked as failed.
@Composable
private fun serverTextContent(data: ServerData) {
    Text(
        text = serverMeta(data),
        color = if (LobbyServers.failed(data)) socialDangerText else OneConfigTheme.current.mutedText,
        style = OneConfigTheme.current.typography.small,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
