/*
 * Lays out a party's members as one row that fits a given width. PartyRoster turns the party into
 * cells with partyCells and picks the first RosterTier whose span for that many cells fits. If
 * even the fallback tier is too wide, it keeps only as many cells as fit beside a reserved "+N"
 * count. Each kept cell is drawn by PartyEntry using the chosen tier.
 */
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
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.gui.lobbysocial.partyCells
import org.melmevik.polyplus.client.network.http.responses.Party

internal val EntryHead = 30.dp

// Width reserved for the "+N" overflow count
private val OverflowWidth = 32.dp

// Size of the invite tag
private val TagInviteSize = 22.dp

// Height of one seat
private val SeatHeight = 60.dp

// Gap between the entry and the popups
private val PartyPopupGap = 14.dp

// Most invite cards shown at once
private const val MAX_INVITE_CARDS = 3

// Margin around the invite card stack
private val CardStackMargin = 24.dp

// Minimum height of the invite card stack
private val CardStackMinHeight = 96.dp

// Icon for leaving
private const val LEAVE_VOICE = "assets/polyplus/mainmenu/log-out-04.svg"

// Icon for warnings
private const val WARNING = "alert-circle"

// The party's members in a row; overflow collapses to "+N"
@Composable
fun PartyRoster(
    host: SocialHost,
    party: Party,
    width: Dp,
) {
    val cells = partyCells(party)
    // First tier whose full span fits the width, falling back to heads
    val tier = RosterTier.entries.firstOrNull { it.span(cells.size) <= width } ?: RosterTier.Heads
    // One cell's width plus the gap after it, the unit used to count how many cells fit.
    val slot = tier.width + tier.gap
    // Checked again because the Heads fallback may itself be too wide.
    val shown = if (tier.span(cells.size) <= width) {
        cells
    } else {
        // Example: width 200dp, tier width 40dp and gap 8dp give a slot of 48dp, and (200 - 32 +
        // 8) / 48 = 3.67, so 3 cells are kept. At least one cell is always kept, even when none
        // fits.
        cells.take(((width - OverflowWidth + tier.gap) / slot).toInt().coerceAtLeast(1))
    }
    // Centre the visible span vertically
    Row(
        modifier = Modifier.centerVerticallyExact(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(tier.gap),
    ) {
        // Keying by cell id keeps each entry's composition state with its member when the list
        // changes.
        shown.forEach { cell -> key(cell.id) { PartyEntry(host, party, cell, tier) } }
        // Only true when cells were dropped; the text shows how many are hidden.
        if (shown.size < cells.size) {
            Text(
                "+${cells.size - shown.size}",
                color = PolyTheme.current.mutedText,
                style = PolyTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
