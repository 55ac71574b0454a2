package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbysocial.PartyCell
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.gui.lobbysocial.partyCells
import org.melmevik.polyplus.client.network.http.responses.Party

private val EntryHead = 30.dp

private val SeatHeight = 60.dp

private val PartyPopupGap = 14.dp


// --- party roster --------------------------------------------------

// One row of party cells in the widest tier that fits, with a "+N" count for cells that don't.
@Composable
fun PartyRoster(host: SocialHost, party: Party, width: Dp) {
    val cells = partyCells(party)
    // First tier whose full span fits the width, else the Heads tier.
    val tier = RosterTier.entries.firstOrNull { it.span(cells.size) <= width } ?: RosterTier.Heads
    // Width one cell takes, gap included.
    val slot = tier.width + tier.gap
    // Only the Heads fallback can overflow here, so trimming happens only when no tier's full span
    // fits.
    val shown =
        if (tier.span(cells.size) <= width) {
            cells
        } else {
            // As many whole cells as fit beside the overflow count, at least one.
            cells.take(((width - OverflowWidth + tier.gap) / slot).toInt().coerceAtLeast(1))
        }
    Row(
        modifier = centerVerticallyExact(Modifier),
        horizontalArrangement = Arrangement.spacedBy(tier.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keying by cell id keeps each entry's composition state with its cell when the roster
        // reorders or shrinks.
        shown.forEach { cell -> key(cell.id) { PartyEntry(host, party, cell, tier) } }
        // The count appears only when cells were dropped, e.g. 7 cells with 4 shown gives "+3".
        if (shown.size < cells.size) {
            // One line with an ellipsis, so the count stays within its reserved space instead of
            // wrapping.
            Text(
                text = "+${cells.size - shown.size}",
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}

/**
 * Width reserved for the "+N" count when trimming cells.
 */
private val OverflowWidth = 32.dp

private val TagInviteSize = 22.dp


private const val MAX_INVITE_CARDS = 3

private const val LEAVE_VOICE = "assets/polyplus/mainmenu/log-out-04.svg"

private const val WARNING = "alert-circle"
